/*
 * Shows a group waiter's profile, loaded from the server, and lets the viewer enable or disable
 * the waiter, delete them, change their waiter name and replace their waiter picture by camera or
 * gallery plus cropping. Every edit follows the same path: send a request, set isChangeInfo on
 * success, then call getDataFromServer so the views match the server again. Picture changes chain
 * camera or picker, then the crop screen, then an upload, then an info edit. Only the ids read in
 * checkIntent and the isWaiter flag are shared across these flows. finish always returns
 * isChangeInfo so the opener knows whether to refresh.
 */
package com.quatanor.tsz.redpacketgroup.my.waiter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.CropImageActivity;
import com.quatanor.tsz.application.EditActivity;
import com.quatanor.tsz.application.PhotoPickerActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.my.ImageSelectorPopupWindow;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.view.TszProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ManageWaiterActivity extends BaseActivity {
    /**
     * Intent extra keys; the group id key is also reused as the request parameter name in every
     * server call below.
     */
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_WAITER_ID_LONG = "waiterId";

    /**
     * Request codes that onActivityResult switches on to tell the camera, picker, crop and
     * name-edit results apart.
     */
    private static final int SELECT_IMAGE_FROM_CAMERA_REQUEST_CODE = 1;
    private static final int SELECT_IMAGE_FROM_GALLERY_REQUEST_CODE = 2;
    private static final int CROP_IMAGE_FROM_GALLERY_REQUEST_CODE = 3;
    private static final int EDIT_WAITER_NAME_REQUEST_CODE = 4;

    /**
     * Result extra that finish always sets, true once any server edit or delete succeeded.
     */
    public static final String RESULT_IS_CHANGE_INFO = "isChangeInfo";

    private TextView chatView, headPicArrowView;
    private TszProgress progress;
    private ImageView thumbView, genderView, headPicView;
    private TextView nickNameView, likeCountView, rewardCountView, remarkView;
    private TextView enableOrDisableWaiterView;
    private TextView statusView;

    private int groupId;
    private long waiterId;

    /**
     * Mirrors the server's isWaiter field: 0 means not enabled, any other value is treated as
     * enabled.
     */
    private int isWaiter;

    /**
     * Camera output file; its path is kept in the saved instance state so the camera result can
     * still be found if the activity is recreated while the camera is open.
     */
    private File tempFile;

    /**
     * Output path handed to the crop screen; the crop result is read back from this file, not from
     * the result intent.
     */
    private File tempCropFile;

    private boolean isChangeInfo;

    /**
     * Screen y offset where the more menu opens; stays 0 until the posted measurement in initView
     * runs after layout.
     */
    private int moreMenuTopMargin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the pending camera file before any result arrives, matching the key written in
        // onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null)
            tempFile = new File(savedInstanceState.getString("tempFile"));

        setTitle(R.string.waiter);

        setContentView(R.layout.activity_manage_waiter);

        initView();

        initActionBar();

        // Shows the loading state first; getDataFromServer later switches it to success or
        // failure.
        progress.loading();

        getDataFromServer();
    }

    private void initActionBar() {

        // The delete menu is only added when viewing another member; parseLong throws if the
        // logged-in id is not numeric.
        if (waiterId != Long.parseLong(TszApplication.getInstance().getLoginModel().id)) {
            ImageView imageView = new ImageView(this);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            imageView.setImageResource(R.mipmap.more_set);
            imageView.setBackgroundResource(R.drawable.lollipop_button_selector);
            int padding = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
            imageView.setPadding(padding * 4, padding, padding * 2, padding);
            imageView.setClickable(true);
            // Tapping opens the more menu at moreMenuTopMargin, then a confirmation dialog; only
            // the positive button sends the delete request.
            imageView.setOnClickListener(v -> new MoreMenuPopupWindow(this).setOnMenuItemSelectedListener(item -> new LollipopDialog.Builder(this)
                    .setContent(R.string.delete_waiter_hint)
                    .setPositiveButtonText(R.string.delete)
                    .setDialogListener(which -> {
                        if (which == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                            TszLoadingDialog dialog = new TszLoadingDialog.Builder(this).setCancelable(false).setHint(R.string.please_wait).build();
                            dialog.show();
                            Map<String, String> pms = new HashMap<>();
                            pms.put(PARAM_GROUP_ID_INTEGER, groupId + "");
                            pms.put("memberId", waiterId + "");
                            // On success the change flag is set before finish so the caller
                            // receives true; on failure only the blocking dialog is dismissed.
                            addRequest(Url.DELETE_WAITER, pms, 0, (response, requestCode) -> {
                                if (response.optBoolean("success", false)) {
                                    dialog.dismiss();
                                    isChangeInfo = true;
                                    finish();
                                } else {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }).build().show()).show(moreMenuTopMargin));

            // 给ActionBar添加自定义视图.
            getBaseActionBar().addView(imageView, params);
        }
    }

    private void initView() {
        View actionBarAndStatusBar = findViewById(R.id.action_bar);

        // Height is read in a posted runnable because it is 0 before layout. For example, a 168 px
        // bar plus a 72 px status bar gives 240 on KitKat and later.
        actionBarAndStatusBar.post(() -> {
            moreMenuTopMargin = actionBarAndStatusBar.getHeight();

            // 如果Android版本为4.4及以上，则需要包含状态栏高度
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                moreMenuTopMargin += TszApplication.getInstance().getStatusBarHeight();
        });

        chatView = (TextView) findViewById(R.id.chat);
        headPicArrowView = (TextView) findViewById(R.id.head_pic_arrow);
        progress = (TszProgress) findViewById(R.id.progress);
        // Reload after a failed load repeats the same info request.
        progress.setOnReloadListener(() -> getDataFromServer());
        thumbView = (ImageView) findViewById(R.id.thumb);
        nickNameView = (TextView) findViewById(R.id.nick_name);
        genderView = (ImageView) findViewById(R.id.gender);
        likeCountView = (TextView) findViewById(R.id.like_count);
        rewardCountView = (TextView) findViewById(R.id.reward_count);
        remarkView = (TextView) findViewById(R.id.remark);
        headPicView = (ImageView) findViewById(R.id.head_pic);
        statusView = (TextView) findViewById(R.id.status);

        // On the viewer's own profile, the edit arrows are removed and the chat entry is hidden;
        // the click handlers below repeat the same id check.
        if (waiterId == Long.parseLong(TszApplication.getInstance().getLoginModel().id)) {
            chatView.setCompoundDrawables(null, null, null, null);
            remarkView.setCompoundDrawables(null, null, null, null);
            headPicArrowView.setCompoundDrawables(null, null, null, null);
            findViewById(R.id.waiter_chat_layout).setVisibility(View.GONE);
        }

        enableOrDisableWaiterView = (TextView) findViewById(R.id.enable_or_disable_waiter);

        enableOrDisableWaiterView.setOnClickListener(v -> {
            TszLoadingDialog dialog = new TszLoadingDialog.Builder(this).setCancelable(false).setHint(R.string.please_wait).build();
            dialog.show();
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_GROUP_ID_INTEGER, groupId + "");
            params.put("memberId", waiterId + "");
            // Asks the server for the opposite of the current state, so 0 sends "1" and any other
            // value sends "0".
            if (isWaiter == 0) {
                params.put("isWaiter", "1");
            } else {
                params.put("isWaiter", "0");
            }
            addRequest(Url.SWITCH_WAITER, params, 0, (response, requestCode) -> {
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        int code = data.optInt("code");
                        // A data code of 1 means the switch was refused; the server's message is
                        // shown and the local state is left unchanged.
                        if (code == 1) {
                            dialog.dismiss();
                            new LollipopDialog.Builder(this).setStyle(LollipopDialog.Style.STYLE_PROMPT).setContent(data.optString("msg", "")).build().show();
                        } else {
                            // Flips the flag and updates the label and status at once, then
                            // reloads so the server's value wins.
                            isChangeInfo = true;
                            // 切换一下字段做记录
                            if (isWaiter == 0)
                                isWaiter = 1;
                            else
                                isWaiter = 0;
                            if (isWaiter == 0) {
                                enableOrDisableWaiterView.setText(R.string.enable_waiter);
                                statusView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                                statusView.setText(R.string.not_enabled);
                            } else {
                                enableOrDisableWaiterView.setText(R.string.disable_waiter);
                                statusView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                                statusView.setText(R.string.enabled);
                            }
                            getDataFromServer();
                        }
                    }
                }
                // Runs on every response path, including failure and missing data, so the
                // non-cancelable dialog never stays up.
                dialog.dismiss();
            });
        });

        findViewById(R.id.head_pic_layout).setOnClickListener(v -> {
            // Picture changes are limited to other members, matching the hidden arrow on the own
            // profile.
            if (waiterId != Long.parseLong(TszApplication.getInstance().getLoginModel().id)) {
                ImageSelectorPopupWindow popupWindow = new ImageSelectorPopupWindow(this);
                popupWindow.setOnSelectedListener(type -> {
                    switch (type) {
                        // 拍照
                        case ImageSelectorPopupWindow.OnSelectedListener.TYPE_CAMERA:
                            // 指定头像图片的保存路径
                            tempFile = new File(getExternalCacheDir(), "tsz_" + System.currentTimeMillis() + ".jpg");

                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra("return-data", false);
                            // The camera writes the full image to tempFile, so no bitmap comes
                            // back in the result intent.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                            startActivityForResult(intent, SELECT_IMAGE_FROM_CAMERA_REQUEST_CODE);
                            break;
                        // 从相册中选择
                        case ImageSelectorPopupWindow.OnSelectedListener.TYPE_GALLERY:
                            // Picker is limited to one image and returns the selected paths as a
                            // list.
                            startActivityForResult(new Intent(this, PhotoPickerActivity.class).putExtra("autoComplete", true).putExtra("maxNum", 1), SELECT_IMAGE_FROM_GALLERY_REQUEST_CODE);
                            break;
                    }
                });
                popupWindow.show(v);
            }
        });

        findViewById(R.id.remark_layout).setOnClickListener(v -> {
            if (waiterId != Long.parseLong(TszApplication.getInstance().getLoginModel().id)) {
                // The editor is seeded with the current name and capped at 12 characters; its
                // result comes back with code 200.
                startActivityForResult(new Intent(this, EditActivity.class)
                        .putExtra("title", getString(R.string.eidt_waiter_nick))
                        .putExtra("contentMaxLength", 12)
                        .putExtra("initContent", remarkView.getText().toString()), EDIT_WAITER_NAME_REQUEST_CODE);
            }
        });

        findViewById(R.id.waiter_chat_layout).setOnClickListener(v -> {
            if (waiterId != Long.parseLong(TszApplication.getInstance().getLoginModel().id)) {
                startActivity(new Intent(this, WaiterChatListActivity.class).putExtra("waiterId", waiterId).putExtra("groupId", groupId));
            }
        });


    }

    /**
     * Loads the waiter info and fills every view; it is also the refresh step after each edit.
     */
    void getDataFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_GROUP_ID_INTEGER, groupId + "");
        params.put("memberId", waiterId + "");
        addRequest(Url.WAITER_INFO, params, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    MediaUtil.displayImage(data.optString("headPic", ""), thumbView);
                    nickNameView.setText(TextFormat.formatNickName(data.optString("nickName", "")));
                    // A sex value of 1 picks the male icon; any other value, including a missing
                    // field, picks the other icon.
                    if (data.optInt("sex", 0) == 1) {
                        genderView.setImageResource(R.mipmap.male);
                    } else {
                        genderView.setImageResource(R.mipmap.famale);
                    }
                    likeCountView.setText(getString(R.string._like_count, data.optInt("likeNumber", 0)));
                    rewardCountView.setText(getString(R.string._reward_count, data.optInt("rewardNumber", 0)));
                    remarkView.setText(data.optString("waiterName", ""));
                    MediaUtil.displayImage(data.optString("waiterPic", ""), headPicView);
                    // Overwrites any locally toggled isWaiter value with the server's value.
                    isWaiter = data.optInt("isWaiter", 0);
                    if (isWaiter == 0) {
                        enableOrDisableWaiterView.setText(R.string.enable_waiter);
                        statusView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                        statusView.setText(R.string.not_enabled);
                    } else {
                        enableOrDisableWaiterView.setText(R.string.disable_waiter);
                        statusView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                        statusView.setText(R.string.enabled);
                    }
                }
                // Loading counts as successful whenever the response reports success, even if the
                // data object is absent and no view changed.
                progress.loadingSuccess();
            } else {
                progress.loadingFailed();
            }
        });
    }

    /**
     * Starts the crop screen with a 750 by 750 target size, writing its result to a new
     * timestamped file.
     */
    private void cropImage(String path) {
        tempCropFile = new File(getExternalCacheDir(), "tsz_" + System.currentTimeMillis() + ".jpg");
        startActivityForResult(new Intent(this, CropImageActivity.class).putExtra("sourceImagePath", path)
                        .putExtra("outputPath", tempCropFile.getAbsolutePath())
                        .putExtra("clipWidthSize", 750)
                        .putExtra("clipHeightSize", 750)
                , CROP_IMAGE_FROM_GALLERY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 拍照
            case SELECT_IMAGE_FROM_CAMERA_REQUEST_CODE:
                // The result code is not checked here; cropping starts only if the camera actually
                // produced tempFile.
                if (tempFile.exists()) {
                    cropImage(tempFile.getAbsolutePath());
                }
                break;
            // 从图库选择
            case SELECT_IMAGE_FROM_GALLERY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns its selections as a serializable list of paths; only the
                    // first path is cropped.
                    List<String> selects = (List<String>) data.getSerializableExtra("resultData");
                    if (selects != null && selects.size() != 0) {
                        cropImage(selects.get(0));
                    }
                }
                break;

            // 裁剪图片，也算从图库选择.
            case CROP_IMAGE_FROM_GALLERY_REQUEST_CODE:
                // 删除原图
                if (tempFile != null && tempFile.exists())
                    tempFile.delete();
                // The crop result code is not checked; an existing output file is taken as a
                // completed crop.
                if (tempCropFile.exists()) {
                    // Shows the cropped image right away; the later refresh replaces it with the
                    // server's picture.
                    headPicView.setImageBitmap(BitmapFactory.decodeFile(tempCropFile.getAbsolutePath()));
                    Map<String, String> params = new HashMap<>();
                    params.put("type", "9");
                    List<MultipartJSONObjectRequest.FileModel> files = new ArrayList<>();
                    files.add(new MultipartJSONObjectRequest.FileModel("file", tempCropFile.getAbsolutePath()));
                    // Uploads the crop, then saves the returned url as the waiter picture; every
                    // branch ends in getDataFromServer, so a failed step restores the server's
                    // picture.
                    addUploadRequest(Url.UPLOAD_FILE, params, files, 0, (response, reqId) -> {
                        if (response.optBoolean("success", false)) {
                            JSONObject uploadData = response.optJSONObject("data");
                            if (uploadData != null) {
                                String imageUrl = uploadData.optString("url", "");

                                Map<String, String> pms = new HashMap<>();
                                pms.put(PARAM_GROUP_ID_INTEGER, groupId + "");
                                pms.put("memberId", waiterId + "");
                                pms.put("waiterPic", imageUrl);

                                addRequest(Url.EDIT_WAITER_INFO, pms, 0, (rs, res) -> {
                                    if (rs.optBoolean("success", false)) {
                                        isChangeInfo = true;
                                    }
                                    // Refreshes whether or not the edit succeeded; only a
                                    // successful edit marks the info as changed.
                                    getDataFromServer();
                                });
                            } else {
                                getDataFromServer();
                            }
                        } else {
                            getDataFromServer();
                        }
                    });
                }
                break;
            case EDIT_WAITER_NAME_REQUEST_CODE:
                // EditActivity reports a confirmed edit with result code 200 rather than
                // RESULT_OK.
                if (resultCode == 200 && data != null) {
                    String newContent = data.getStringExtra("newContent");
                    // Skips the request for empty text or an unchanged name; otherwise the name is
                    // shown at once and the refresh confirms it.
                    if (newContent != null && !"".equals(newContent) && !newContent.equals(remarkView.getText().toString())) {
                        remarkView.setText(newContent);

                        Map<String, String> pms = new HashMap<>();
                        pms.put(PARAM_GROUP_ID_INTEGER, groupId + "");
                        pms.put("memberId", waiterId + "");
                        pms.put("waiterName", newContent);

                        addRequest(Url.EDIT_WAITER_INFO, pms, 0, (rs, res) -> {
                            if (rs.optBoolean("success", false)) {
                                isChangeInfo = true;
                            }
                            getDataFromServer();
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the camera file path is saved here.
        if (tempFile != null)
            outState.putString("tempFile", tempFile.getAbsolutePath());
    }

    @Override
    public void finish() {
        // Always returns code 200 with the change flag, including after a delete or a back press.
        setResult(200, new Intent().putExtra(RESULT_IS_CHANGE_INFO, isChangeInfo));
        super.finish();
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Missing extras default to 0, so the intent is rejected unless both ids are present and
        // nonzero.
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        waiterId = intent.getLongExtra(PARAM_WAITER_ID_LONG, 0L);
        return groupId != 0 && waiterId != 0L;
    }
}
