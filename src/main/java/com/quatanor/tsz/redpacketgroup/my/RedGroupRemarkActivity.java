/*
 * Lets the user edit a group's remark name and reports the outcome to the calling screen.
 * checkIntent stores the current name and group id, and initView relies on groupName already being
 * set when it prefills the edit field. The action-bar save button posts the typed remark under
 * request code 2. A successful reply returns the server's name with result code 1 and closes the
 * screen. The back button also returns result code 1, but with flag 1 and no new name, and finish
 * hides the keyboard on every close.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;

import java.util.HashMap;

import org.json.JSONObject;

/*
*   修改群名备注 的界面
*
*/
public class RedGroupRemarkActivity extends BaseActivity implements View.OnClickListener {

    private EditText remarkName;
    private TextView saveView;
    private boolean isSaveViewEnabled = true;
    private RelativeLayout addLabel;
    private EditText reMarkGroupName;
    private TextView lableName;
    private String groupName;
    private int groupId;
    public static final String PARAM_GROUP_ID_REQUEST_CODE = "groupId";
    /**
     * Only the back path puts this flag, always as 1; the success path in onResponse leaves it
     * out, so its absence marks a saved change.
     */
    public static final String UPDATE_GROUP_NEW_NAME_FLAG_INT = "newNameFlag";//判断是否要修改名字的Flag  int 1表示不修改  其他表示修改
    public static final String NEW_GROUP_REMARK_NAME_STRING = "newRemarkName";//获取新的修改名字 string
    private String newNameStr;

    /**
     * Both the back path and a successful save use this result code, so the caller tells them
     * apart only by the extras.
     */
    private static final int RESULT_BACK_NEW_REMARK_NAME_CODE = 1;

    /**
     * Ties the request sent in updataGroupRemark to its branch in onResponse.
     */
    private static final int UPDATA_GROUP_REMARK_REQUEST_CODE = 2;

    @Override
    public boolean checkIntent(Intent intent) {
        // 获得昵称
        groupName = intent.getStringExtra("NickName");
        // 获得groupId
        groupId = intent.getIntExtra(PARAM_GROUP_ID_REQUEST_CODE, 0);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_remark);
        setTitle(getString(R.string.remark_group_name));
        initActionBar();
        initView();
    }

    private void initView() {
        reMarkGroupName = (EditText) findViewById(R.id.remark_group_name);
        reMarkGroupName.setText(groupName);
        reMarkGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Puts the cursor after the prefilled text; for a 4-character name the selection lands at
        // index 4.
        reMarkGroupName.setSelection(reMarkGroupName.getText().length());
    }

    private void initActionBar() {
        saveView = new TextView(this);
        saveView.setTextColor(getResources().getColor(R.color.color_main));
        saveView.setTextSize(14);
        saveView.setText(R.string.save);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        // Horizontal padding is twice the vertical; with a 10 px dimension that is 20 px left and
        // right and 10 px top and bottom.
        saveView.setPadding(padding * 2, padding, padding * 2, padding);
        saveView.setBackgroundResource(R.drawable.save_button_selector);
        saveView.setClickable(true);
        saveView.setGravity(Gravity.CENTER_VERTICAL);
        saveView.setOnClickListener(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.rightMargin = padding * 2;
        getBaseActionBar().addView(saveView, lp);
    }


    /**
     * 拦截返回事件
     * 是否要修改名称
     */
    @Override
    protected void onBackButtonClicked(View backButton) {
        Intent intent = new Intent();
        // Only an emptied field sends the original name back; otherwise the intent carries just
        // the flag.
        if ("".equals(reMarkGroupName.getText().toString())) {
            intent.putExtra(NEW_GROUP_REMARK_NAME_STRING, groupName);
        }
        intent.putExtra(UPDATE_GROUP_NEW_NAME_FLAG_INT, 1);
        // The result is set before the base back handling runs, so it is in place whatever that
        // handling does.
        setResult(RESULT_BACK_NEW_REMARK_NAME_CODE, intent);
        super.onBackButtonClicked(backButton);
    }

    @Override
    public void finish() {
        InputMethodManager inputManager = (InputMethodManager) reMarkGroupName.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Because this sits in finish, the close after a successful save also hides the keyboard,
        // using the edit field's window token.
        inputManager.hideSoftInputFromWindow(reMarkGroupName.getApplicationWindowToken(), 0);
        super.finish();
    }

    @Override
    public void onResponse(JSONObject obj, int requestID) {
        switch (requestID) {
            case UPDATA_GROUP_REMARK_REQUEST_CODE:
                // On failure, or when "success" is absent, the screen stays open and nothing is
                // returned.
                if (obj.optBoolean("success", false)) {
                    // The returned name comes from the server's "data" field, not from the edit
                    // field; optString yields an empty string if it is missing.
                    newNameStr = obj.optString("data");
                    Intent intent = new Intent();
                    intent.putExtra(NEW_GROUP_REMARK_NAME_STRING, newNameStr);// 新昵称传递回去
                    setResult(RESULT_BACK_NEW_REMARK_NAME_CODE, intent);
                    finish();
                }
                break;
        }
        // The base handler runs for every request id, after any success handling above.
        super.onResponse(obj, requestID);
    }

    @Override
    public void onClick(View view) {
        // Only the save view registers this listener, so any click here means save.
        updataGroupRemark();
    }

    //修改群昵称
    private void updataGroupRemark() {
        // When the user is not logged in, tapping save does nothing.
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", TszApplication.getInstance().getLoginModel().id);
            params.put("groupId", groupId + "");
            params.put("groupRemark", reMarkGroupName.getText().toString());
            addRequest(Url.UPDATA_GROUP_NEW_NAME, params, UPDATA_GROUP_REMARK_REQUEST_CODE);
        }
    }
}
