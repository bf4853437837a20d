/*
 * Shows and edits one physical store's details for a red-packet group. checkIntent reads the store
 * id, group name and group id from the launching intent, and onCreate starts the progress view
 * before fetching the details into the text views and image grid. Business hours come from two
 * time pickers shown one after the other and are written into the time text. save works in two
 * passes: it first uploads any local images, then calls itself again to post the text fields with
 * a comma-joined list of image URLs. preview opens the shop screen with a model built from the
 * same intent values.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest.FileModel;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.redpacketgroup.more.CrawlerShopActivity;
import com.quatanor.tsz.view.AddImageGridView;
import com.quatanor.tsz.view.AddImageGridView.ImageModel;
import com.quatanor.tsz.view.TszProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyStoreActivity extends BaseActivity{
    /**
     * Pickers set these four values, which only build the time text; save sends the text view's
     * content, so a fetched businessTime is saved unchanged unless the user picks new hours.
     */
    private int startHourOfDay;
    private int startMinute;
    private int endHourOfDay;
    private int endMinute;

    // 实体店商家ID
    private String busiId;
    private String groupName;
    private int groupId;

    /**
     * Intent extra keys read in checkIntent; callers must put the group id as an int, because
     * getIntExtra defaults to 0 otherwise.
     */
    public static final String PARAM_BUSI_ID_STRING = "busiId";
    public static final String PARAM_GROUP_NAME_STRING = "groupName";
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";

    private TextView storeNameView;
    private TextView addressView;
    private TextView contactPhoneView;
    private TextView timeView;
    private TextView storeServiceView;
    private AddImageGridView addImageGridView;

    private TszProgress progress;
    private TszLoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_store_);
        setContentView(R.layout.activity_my_store);
        initView();
        progress.loading();
        getDataFromServer();
    }

    private void initView() {
        // Not cancelable, so it stays up until save's requests finish; each failure path and the
        // final request dismiss it.
        dialog = new TszLoadingDialog.Builder(this).setCancelable(false).setHint(R.string.please_wait).build();

        findViewById(R.id.request_focus).requestFocus();

        addImageGridView = (AddImageGridView) findViewById(R.id.add_image_grid_view);
        addImageGridView.setImageWidth(1080);
        addImageGridView.setImageHeight(642);

        progress = (TszProgress) findViewById(R.id.progress);
        // Reload repeats the same fetch, for example after loadingFailed.
        progress.setOnReloadListener(() -> getDataFromServer());

        storeNameView = (TextView) findViewById(R.id.store_name);
        addressView = (TextView) findViewById(R.id.address);
        contactPhoneView = (TextView) findViewById(R.id.contact_phone);
        timeView = (TextView) findViewById(R.id.time);
        storeServiceView = (TextView) findViewById(R.id.service);

        findViewById(R.id.time_layout).setOnClickListener(view -> setTime(view));
    }

    /**
     * 设置时间
     * @param view
     */
    final void setTime(View view) {
        // 开始时间
        TimePickerDialog dialog = new TimePickerDialog(this, (picker, hourOfDay, minute) -> {
            // 开始时间
            startHourOfDay = hourOfDay;
            startMinute = minute;

            // 结束时间
            TimePickerDialog dialog2 = new TimePickerDialog(this, (endPicker, endHourOfDay, endMinute) -> {
                // Qualified with MyStoreActivity.this because the lambda parameters have the same
                // names as the fields and hide them.
                MyStoreActivity.this.endHourOfDay = endHourOfDay;
                MyStoreActivity.this.endMinute = endMinute;

                // Each part is padded to two digits, so start 8:05 and end 17:30 give
                // "08:05-17:30".
                StringBuilder stringBuilder = new StringBuilder();
                if (startHourOfDay < 10) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(startHourOfDay).append(":");
                if (startMinute < 10) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(startMinute).append("-");
                if (endHourOfDay < 10) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(endHourOfDay).append(":");
                if (endMinute < 10) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(endMinute);

                timeView.setText(stringBuilder.toString());
            }, 17, 00, true);
            // 结束时间
            dialog2.setTitle(R.string.end_time);
            dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Built and shown only inside the start picker's callback, so cancelling the start
            // picker shows no end picker and leaves the time text unchanged.
            dialog2.show();
        }, 8, 00, true);
        // 开始时间
        dialog.setTitle(R.string.start_time);
        // Start picker opens at 08:00 and end picker at 17:00, both in 24-hour mode.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * 获取服务器端数据
     */
    final void getDataFromServer() {
        // With groupId 0 no request is sent, and the progress view keeps the loading state set in
        // onCreate.
        if (groupId != 0) {
            Map<String, String> param = new HashMap<>();
            param.put("busiId", "" + busiId);// 实体店Id
            param.put("groupId", "" + groupId);// 活动分组Id
            param.put("authType", "2");
            param.put("city", "" + TszApplication.getInstance().getLocationCityModel().id);
            addRequest(Url.GET_CERTIFICATION_SHOP_INFO, param, 0, (response, requestCode) -> {
                // A missing success flag counts as failure. A successful response without a data
                // object still ends loading but leaves the views empty.
                if (response.optBoolean("success", false)) {
                    JSONObject jsonObject = response.optJSONObject("data");
                    if (jsonObject != null) {
                        storeNameView.setText(jsonObject.optString("name", ""));
                        addressView.setText(jsonObject.optString("address", ""));
                        contactPhoneView.setText(jsonObject.optString("phone", ""));
                        timeView.setText(jsonObject.optString("businessTime", ""));
                        storeServiceView.setText(jsonObject.optString("storeService", ""));
                        JSONArray picList = jsonObject.optJSONArray("picUrl");

                        List<ImageModel> datas = new ArrayList<>();
                        if (picList != null) {
                            for (int i = 0; i < picList.length(); i++) {
                                // A missing array entry becomes an image with an empty path.
                                datas.add(new ImageModel(picList.optString(i, "")));
                            }
                        }
                        // Replaces the grid's contents, so a reload does not duplicate images.
                        addImageGridView.setDatas(datas);
                    }
                    progress.loadingSuccess();
                } else {
                    progress.loadingFailed();
                }
            });
        }
    }

    /**
     * 预览界面
     * @param view
     */
    public void preview(View view) {
        RedPacketGroupModel model = new RedPacketGroupModel(null);
        model.setBusiId(busiId);
        model.setBrandContent("" + groupName);
        model.setId(groupId);
        // Long.parseLong throws if the login id is not a decimal number, and the preview screen is
        // then not opened.
        model.setGroupUserId(Long.parseLong(TszApplication.getInstance().getLoginModel().id));
        model.setAuthType(2);
        startActivity(new Intent(this, CrawlerShopActivity.class).
                putExtra("activityFlag", 2).
                putExtra("redPacketModel", model));
    }

    /**
     * 保存商家信息
     * @param view
     */
    public void save(View view) {
        // On the second pass of an upload the dialog is shown again before the update request.
        dialog.show();
        List<String> images = new ArrayList<>();
        List<ImageModel> imageModels = addImageGridView.getDatas();
        for (ImageModel imageModel : imageModels) {
            images.add(imageModel.getPath());
        }

        List<FileModel> fileModels = new ArrayList<>();
        for (String path : images) {
            // Any path not starting with "http" is treated as a local file and sent under the form
            // field "files".
            if (!path.startsWith("http")) {
                fileModels.add(new FileModel("files", path));
            }
        }

        // 上传本地图片文件
        if (fileModels.size() != 0) {
            Map<String, String> param = new HashMap<>();
            param.put("type", "13");
            addUploadRequest(Url.UPLOAD_MORE_FILE, param, fileModels, 0, (response, requestCode) -> {
                if (response.optBoolean("success", false)) {
                    JSONArray jsonArray = response.optJSONArray("data");
                    List<ImageModel> tempList = new ArrayList<>();
                    // Already-remote URLs go first and the returned upload URLs after them. For
                    // example, [local A, remote B] becomes [B, uploaded A], so the grid order can
                    // change.
                    for (String path : images) {
                        if (path.startsWith("http")) {
                            tempList.add(new ImageModel(path));
                        }
                    }
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            tempList.add(new ImageModel(jsonArray.optJSONObject(i).optString("url", "")));
                        }
                    }
                    addImageGridView.setDatas(tempList);
                    // The grid now holds only returned URLs, so this second call takes the else
                    // branch and sends the update.
                    save(view);
                } else {
                    dialog.dismiss();
                }
            });
        } else {
            Map<String, String> param = new HashMap<>();
            param.put("busiId", "" + busiId);
            param.put("city", "" + TszApplication.getInstance().getLocationCityModel().id);
            param.put("phone", contactPhoneView.getText().toString().trim());
            param.put("businessTime", timeView.getText().toString());
            param.put("storeService", storeServiceView.getText().toString());
            param.put("type", "1");
            param.put("groupId", groupId + "");
            // Each URL gets a trailing comma and the last one is cut off, so [u1, u2] gives
            // "u1,u2"; with no images picUrl is not sent at all.
            StringBuilder stringBuilder = new StringBuilder("");
            for (String url : images) {
                stringBuilder.append(url).append(",");
            }
            if (images.size() != 0) {
                param.put("picUrl", stringBuilder.substring(0, stringBuilder.length() - 1));
            }
            String cmd;
            // A null, empty or "0" store id selects the entity-store endpoint, and any other id
            // selects the store-update endpoint.
            if (busiId == null || "".equals(busiId) || "0".equals(busiId)) {
                cmd = Url.UPDATE_ENTITY_STORE_INFO;
            } else {
                cmd = Url.UPDATE_STORE_INFO;
            }
            // The toast appears only on success, but the dialog is dismissed whatever the result.
            addRequest(cmd, param, 0, (response, requestCode) -> {
                if (response.optBoolean("success", false)) {
                    Toast.makeText(this, R.string.update_store_info_success, Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the grid, which is how images picked elsewhere reach it.
        addImageGridView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        busiId = intent.getStringExtra(PARAM_BUSI_ID_STRING);
        groupName = intent.getStringExtra(PARAM_GROUP_NAME_STRING);
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        // A missing or zero group id makes the intent invalid, and getDataFromServer also sends
        // nothing in that case.
        return groupId != 0;
    }
}
