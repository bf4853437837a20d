package com.quatanor.tsz.redpacketgroup.my.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.StoreAuthInfoModel;
import com.quatanor.tsz.view.TszProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store certification of one group: its audit state and the store's data, shown by
 * StoreAuthInfoFragment (entity store, type 2) or WebStoreAuthInfoFragment (web store, type 3).
 * The fragments edit a copy of the data locally and report it through onStoreInfoChanged, which
 * uploads any new pictures and saves the store data on the server.
 */
public class StoreAuthInfoActivity extends BaseActivity {
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_TYPE_INTEGER = "type";

    /** Store kinds, as in the groups' authType. */
    static final int TYPE_WEB_STORE = 3;

    private int groupId;
    private int type;
    private TszProgress progress;
    private TextView statusView;

    /**
     * Called back with every picture as a URL, in the given order, or with null when the upload
     * failed.
     */
    interface OnPicsUploadedListener {
        void onPicsUploaded(List<String> urls);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.business_auth);
        setContentView(R.layout.activity_store_auth_info);
        statusView = (TextView) findViewById(R.id.auth_status);
        progress = (TszProgress) findViewById(R.id.progress);
        progress.setOnReloadListener(() -> getDataFromServer());
        progress.loading();
        getDataFromServer();
    }

    private void getDataFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put("groupId", "" + groupId);
        addRequest(Url.GET_STORE_CERTIFICATION_INFO, params, 0, (response, requestCode) -> {
            if (!response.optBoolean("success", false)) {
                progress.loadingFailed();
                return;
            }
            StoreAuthInfoModel model = new StoreAuthInfoModel(response.optJSONObject("data"));
            bindData(model);
            progress.loadingSuccess();
        });
    }

    private void bindData(StoreAuthInfoModel model) {
        // 0 no data, 1 under review, 2 rejected, 3 certified.
        switch (model.auditState) {
            case 1:
                statusView.setText("审核中");
                break;
            case 2:
                statusView.setText("认证失败，请修改后重新提交");
                break;
            case 3:
                statusView.setText("已认证");
                break;
            default:
                statusView.setText("");
                break;
        }
        Fragment fragment = type == TYPE_WEB_STORE ? new WebStoreAuthInfoFragment() : new StoreAuthInfoFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("data", model);
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    /**
     * The fragment's edited store data: new pictures are uploaded, then the whole record is saved
     * and reloaded, so the audit state shown is the server's.
     */
    public void onStoreInfoChanged(StoreAuthInfoModel data) {
        TszLoadingDialog dialog = new TszLoadingDialog.Builder(this).setHint(R.string.please_wait).setCancelable(false).build();
        dialog.show();
        uploadLocalPics(this, data.picUrl, urls -> {
            if (urls == null) {
                dialog.dismiss();
                return;
            }
            data.picUrl = urls;
            Map<String, String> params = storeParams(data, groupId, type);
            params.put("updateFlag", "1");
            addRequest(Url.SAVE_STORE_CERTIFICATION_INFO, params, 0, (response, requestCode) -> {
                dialog.dismiss();
                if (response.optBoolean("success", false)) {
                    Toast.makeText(this, R.string.update_store_info_success, Toast.LENGTH_SHORT).show();
                }
                progress.loading();
                getDataFromServer();
            });
        });
    }

    /**
     * The store fields of a certification save. Pictures must already be URLs.
     */
    static Map<String, String> storeParams(StoreAuthInfoModel model, int groupId, int type) {
        Map<String, String> params = new HashMap<>();
        params.put("groupId", "" + groupId);
        params.put("type", "" + type);
        params.put("companyName", model.companyName);
        params.put("storeName", model.storeName);
        params.put("phone", model.phone);
        params.put("businessTime", model.businessTime);
        params.put("storeType", "" + model.storeType);
        params.put("webPlatform", model.webPlatform);
        params.put("storeLink", model.storeLink);
        params.put("province", "" + model.province);
        params.put("city", "" + model.city);
        params.put("area", "" + model.area);
        params.put("address", model.address);
        params.put("picUrl", join(model.picUrl));
        return params;
    }

    static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Uploads the pictures that are still local files (anything not starting with "http") in one
     * UPLOAD_MORE_FILE request; the server answers their URLs in upload order.
     */
    static void uploadLocalPics(RootActivity activity, List<String> pics, OnPicsUploadedListener listener) {
        List<MultipartJSONObjectRequest.FileModel> files = new ArrayList<>();
        for (String pic : pics) {
            if (!pic.startsWith("http")) {
                files.add(new MultipartJSONObjectRequest.FileModel("files", pic));
            }
        }
        if (files.isEmpty()) {
            listener.onPicsUploaded(new ArrayList<>(pics));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("type", "13");
        activity.addUploadRequest(Url.UPLOAD_MORE_FILE, params, files, 0, (JSONObject response, int requestCode) -> {
            JSONArray data = response.optJSONArray("data");
            if (!response.optBoolean("success", false) || data == null || data.length() < files.size()) {
                listener.onPicsUploaded(null);
                return;
            }
            List<String> urls = new ArrayList<>();
            int next = 0;
            for (String pic : pics) {
                urls.add(pic.startsWith("http") ? pic : data.optJSONObject(next++).optString("url"));
            }
            listener.onPicsUploaded(urls);
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        type = intent.getIntExtra(PARAM_TYPE_INTEGER, 0);
        return groupId != 0;
    }
}
