/*
 * Shows the personal and store certification status for one group and sends taps either to an
 * application form or to an info screen. On each resume it puts the progress view into loading and
 * asks the server for the group's certification list. The response fills the shared state fields,
 * redraws both status labels and ends the progress view as success or failure. The click handlers
 * read those same fields, so before the first response both states are 0 and taps take the
 * not-certified path. A store tap in state 0 first fetches existing personal certification data,
 * then opens the personal form prefilled in store mode.
 */
package com.quatanor.tsz.redpacketgroup.my.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.view.TszProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthHomeActivity extends BaseActivity {

    /**
     * Intent extra key that carries the group id into this screen and is forwarded to every screen
     * it opens.
     */
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    private TextView personalAuthStatusView;
    private TextView businessAuthSatusView;
    /**
     * Taken from the launch intent; 0 means no group, and getDataFromServer then sends nothing.
     */
    private int groupId;
    private int id;
    /**
     * Certification states from the server, where 0 and 3 mean not certified, 1 in progress and 2
     * certified; they stay 0 until a response with a data object arrives.
     */
    private int storeState;
    private int personState;
    private int type;
    private TszProgress progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.certification);
        setContentView(R.layout.activity_auth_home);
        initView();
    }

    private void initView() {
        progress = (TszProgress) findViewById(R.id.progress);
        // Retrying from the progress view repeats the same list request without calling loading()
        // again.
        progress.setOnReloadListener(() -> {
            getDataFromServer();
        });
        personalAuthStatusView = (TextView) findViewById(R.id.personal_auth_status);
        businessAuthSatusView = (TextView) findViewById(R.id.business_auth_status);
        findViewById(R.id.personal_auth_layout).setOnClickListener(v -> {
            // State 0 opens the blank application form; states 1 to 3 open the info screen, so
            // state 3 is labelled not certified but still leads to the info screen.
            switch (personState) {
                case 0:
                    startActivity(new Intent(this, PersonalAuthActivity.class)
                            .putExtra(PARAM_GROUP_ID_INTEGER, groupId));
                    break;
                case 1:
                case 2:
                case 3:
                    startActivity(new Intent(this, PersonalAuthInfoActivity.class)
                            .putExtra(PARAM_GROUP_ID_INTEGER, groupId));
                    break;
            }
        });
        findViewById(R.id.business_auth_layout).setOnClickListener(v -> {
            switch (storeState) {
                case 0:
                    // 跳转到个人实名认证，但是会多个店铺认证
                    final TszLoadingDialog dialog = new TszLoadingDialog.Builder(this)
                            .setHint(R.string.please_wait)
                            .setCancelable(false)
                            .build();
                    // groupId 固定传 0
                    dialog.show();
                    Map<String, String> params = new HashMap<>();
                    params.put("groupId", "0");
                    // The dialog is not cancelable and is dismissed when the response arrives; if
                    // success is false, nothing opens and the tap has no other effect.
                    addRequest(Url.GET_PERSONCERTIFICATION_INFO, params, 0, (response, requestCode) -> {
                        dialog.dismiss();
                        if (response.optBoolean("success", false)) {
                            JSONObject object = response.optJSONObject("data");
                            // With no data object the form opens empty in store mode; with one,
                            // missing fields are passed as empty strings.
                            if (object != null) {
                                String idCard = object.optString("cardNo", "");
                                String realName = object.optString("userName", "");
                                String phone = object.optString("phone", "");
                                ArrayList<String> picList = new ArrayList<>();
                                JSONArray array = object.optJSONArray("cardPicUrl");
                                if (array != null) {
                                    for (int i = 0; i < array.length(); i++) {
                                        // An unreadable entry is kept as an empty string, so
                                        // picList keeps the same length and order as cardPicUrl.
                                        picList.add(array.optString(i, ""));
                                    }
                                }
                                startActivityForResult(new Intent(this, PersonalAuthActivity.class)
                                        .putExtra(PARAM_GROUP_ID_INTEGER, groupId)
                                        .putExtra("fullName", realName)
                                        .putExtra("idCard", idCard)
                                        .putExtra("phone", phone)
                                        .putExtra("isStoreAuthMode", true)
                                        .putExtra("picList", picList), 0);
                            } else {
                                startActivityForResult(new Intent(this, PersonalAuthActivity.class)
                                        .putExtra(PARAM_GROUP_ID_INTEGER, groupId)
                                        .putExtra("isStoreAuthMode", true), 0);
                            }
                        }
                    });
                    break;
                case 1:
                case 2:
                case 3:
                    // Any started or finished store certification shows the info screen, which
                    // also gets the type from the last list response.
                    startActivity(new Intent(this, StoreAuthInfoActivity.class)
                            .putExtra(PARAM_GROUP_ID_INTEGER, groupId)
                            .putExtra("type", type));
                    break;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request runs on every resume, so the labels refresh after returning from a form or
        // info screen.
        progress.loading();
        getDataFromServer();
    }


    final void getDataFromServer() {
        // With no group the method returns before any request, so the progress view gets neither
        // loadingSuccess nor loadingFailed here.
        if (groupId == 0) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Server parameters are strings, so the id is sent in decimal, for example 42 becomes
        // "42".
        params.put("groupId", groupId + "");
        addRequest(Url.GET_CERTIFICATION_LIST, params, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {
                JSONObject object = response.optJSONObject("data");
                // If data is missing but success is true, the fields keep their earlier values and
                // the labels below are redrawn from them.
                if (object != null) {
                    storeState = object.optInt("storeState");
                    personState = object.optInt("personState");
                    id = object.optInt("id");
                    type = object.optInt("type");
                }
                // Values outside 0 to 3 match no case and leave the label unchanged.
                switch (storeState) {// 0、3 未认证，1 认证中，2 已认证
                    case 0:
                    case 3:
                        businessAuthSatusView.setTextColor(ContextCompat.getColor(this, R.color.color_light_grey));
                        businessAuthSatusView.setText(R.string.not_auth);
                        break;
                    case 1:
                        businessAuthSatusView.setTextColor(ContextCompat.getColor(this, R.color.color_light_grey));
                        businessAuthSatusView.setText(R.string.auth_ing);
                        break;
                    case 2:
                        businessAuthSatusView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                        businessAuthSatusView.setText(R.string.authed);
                        break;
                }
                switch (personState) {// 0、3 未认证，1 认证中，2 已认证
                    case 0:
                    case 3:
                        personalAuthStatusView.setTextColor(ContextCompat.getColor(this, R.color.color_light_grey));
                        personalAuthStatusView.setText(R.string.not_auth);
                        break;
                    case 1:
                        personalAuthStatusView.setTextColor(ContextCompat.getColor(this, R.color.color_light_grey));
                        personalAuthStatusView.setText(R.string.auth_ing);
                        break;
                    case 2:
                        personalAuthStatusView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                        personalAuthStatusView.setText(R.string.authed);
                        break;
                }
                // Success is reported even when data was missing, as long as the success flag was
                // true.
                progress.loadingSuccess();
            } else {
                progress.loadingFailed();
            }
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // A missing extra reads as 0, so the return value is false both when the extra is absent
        // and when it is 0.
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        return groupId != 0;
    }
}
