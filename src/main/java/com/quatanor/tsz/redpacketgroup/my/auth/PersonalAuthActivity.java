/*
 * Collects a person's full name, ID card number, three ID card photos and, outside the store
 * modes, a phone number with an SMS code, and keeps the submit button enabled only while checkData
 * passes. The mode fields assigned in checkIntent pick the outcome: plain mode uploads local
 * photos and then posts the certification, store auth mode forwards the data to StoreAuthActivity,
 * and change-store mode hands it back to the caller through setResult(200). Photos come from the
 * camera or PhotoPickerActivity and pass through CropImageActivity, with tempFile and tempCropFile
 * carrying paths between successive onActivityResult calls. onCreate runs initData, initView and
 * bindData in that order, so the handler, dialog and views exist before bindData fills them and
 * calls checkData.
 */
package com.quatanor.tsz.redpacketgroup.my.auth;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.CropImageActivity;
import com.quatanor.tsz.application.PhotoPickerActivity;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.my.ImageSelectorPopupWindow;
import com.quatanor.tsz.util.IDCard;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextWatcherImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人身份认证
 */
public class PersonalAuthActivity extends BaseActivity {

    /**
     * Intent extra keys read by checkIntent. PARAM_PICS_LIST carries a string list whose items 0,
     * 1 and 2 bindData assigns to the positive, negative and handheld image paths, in that order.
     */
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_IS_CHANGE_MODE_BOOLEAN = "isChangeMode";
    public static final String PARAM_PHONE_STRING = "phone";
    public static final String PARAM_PICS_LIST = "picList";
    public static final String PARAM_FULL_NAME_STRING = "fullName";
    public static final String PARAM_ID_CARD_STRING = "idCard";
    public static final String PARAM_IS_STORE_AUTH_MODE_BOOLEAN = "isStoreAuthMode";
    public static final String PARAM_IS_CHANGE_STORE_AUTH_MODEL_BOOLEAN = "isChangeStoreAuthMode";
    public static final String PARAM_GROUP_BUSI_ID_STRING = "busiId";

    /**
     * Keys of the result Intent that next() returns with result code 200 in change-store mode.
     */
    public static final String RESULT_FULL_NAME_STRING = "resultFullName";
    public static final String RESULT_ID_CARD_PICS_ARRAYLIST = "resultIdCardPics";
    public static final String RESULT_ID_CARD_STRING = "resultIdCard";

    /**
     * Request codes come in triples ordered positive, negative, handheld: 1 to 3 for camera
     * capture, 4 to 6 for gallery picks and 7 to 9 for crops. onActivityResult maps each pick code
     * to the crop code of the same slot, for example 5 to 8.
     */
    private static final int SELECT_IP_IMAGE_FROM_CAMERA_REQUEST_CODE = 1;
    private static final int SELECT_IN_IMAGE_FROM_CAMERA_REQUEST_CODE = 2;
    private static final int SELECT_IH_IMAGE_FROM_CAMERA_REQUEST_CODE = 3;
    private static final int SELECT_IP_IMAGE_FROM_GALLERY_REQUEST_CODE = 4;
    private static final int SELECT_IN_IMAGE_FROM_GALLERY_REQUEST_CODE = 5;
    private static final int SELECT_IH_IMAGE_FROM_GALLERY_REQUEST_CODE = 6;
    private static final int CROP_IP_IMAGE_REQUEST_CODE = 7;
    private static final int CROP_IN_IMAGE_REQUEST_CODE = 8;
    private static final int CROP_IH_IMAGE_REQUEST_CODE = 9;
    /**
     * A result code of 200 under this request makes onActivityResult broadcast a status refresh
     * and finish this screen.
     */
    private static final int TO_STORE_AUTH_REQUEST_CODE = 16;

    private int groupId;
    private boolean isChangeMode;
    private String phone;
    private List<String> pics;
    private String fullName;
    private String idCard;
    private boolean isStoreAuthMode;
    /**
     * checkIntent forces isStoreAuthMode to true whenever this is true, so every check on
     * isStoreAuthMode also covers change-store mode.
     */
    private boolean isChangeStoreMode;
    /**
     * Set by edits to the name and ID fields and by every crop result. bindData resets it after
     * prefilling, and it only affects the button in change-store mode.
     */
    private boolean isDataChanged;
    private String busiId;


    /** 手机号是否有效 */
    private Pattern pattern;

    private TextView getMobileCodeView;
    private EditText mobileCodeEdit;
    /**
     * True from handler message 0 until message 2 or onDestroy. While it is true the code button
     * stays disabled and countdown ticks update its text.
     */
    private boolean isWaitingMobileCode;

    private EditText fullNameEdit;
    private EditText idCardEdit;
    private EditText phoneNumberEdit;
    private ImageView idCardPositiveView;
    private ImageView idCardNegativeView;
    private ImageView idCardHandleView;
    private TextView nextView;

    /**
     * Each path is either a local crop output path or a string starting with "http"; saveAuth
     * uploads only the ones that do not start with "http", then replaces them with the returned
     * URLs.
     */
    private String ipPath;
    private String inPath;
    private String ihPath;

    // 软键盘弹出时用于替换显示的底部栏
    private View bottomBar;
    /**
     * bottomBarHeight is the threshold for keyboard detection and is measured after the first
     * layout. keyBroadShowScrollY stores the scroll position when the keyboard appears so it can
     * be restored when the keyboard hides.
     */
    private int bottomBarHeight;
    private ScrollView scrollView;
    private int keyBroadShowScrollY;
    private View bottomBarMajia;
    private TextView nextViewMajia;

    private InputMethodManager imm;

    private ImageSelectorPopupWindow imageSelectorPopupWindow;

    /**
     * tempFile names the camera output and survives recreation through onSaveInstanceState;
     * tempCropFile names the output of the crop currently running.
     */
    private File tempFile;
    private File tempCropFile;

    private Handler mobileCodeHandler;
    private TszLoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the camera output path so onActivityResult can still find the captured file if
        // the activity was recreated while the camera app was in front.
        if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null)
            tempFile = new File(savedInstanceState.getString("tempFile"));

        // The change-store branch must come first because that mode also sets isStoreAuthMode.
        if (isChangeStoreMode) {
            setTitle(R.string.personal_auth_info);
        } else if (isStoreAuthMode) {
            setTitle(R.string.business_auth);
        } else {
            setTitle(R.string.personal_auth);
        }
        setContentView(R.layout.activity_personal_auth);
        // Moves initial focus to a placeholder view so no input field starts focused.
        findViewById(R.id.request_focus).requestFocus();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // matches() requires the whole text to fit, meaning 11 digits: a 1, then one of 3, 4, 5, 7
        // or 8, then nine digits. For example, 13812345678 passes and 12812345678 fails.
        pattern = Pattern.compile("^[1]([3]|[4]|[5]|[7]|[8])[0-9]{9}");
        initData();
        initView();
        bindData();
    }

    private void initData() {
        // Built on the UI thread, so messages posted by the countdown thread are handled where
        // views may be changed. Message 0 starts the wait, message 1 shows the seconds left from
        // arg1, and message 2 ends the wait and re-enables the button.
        mobileCodeHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        isWaitingMobileCode = true;
                        getMobileCodeView.setEnabled(false);
                        break;
                    case 1:
                        // Ticks that arrive after the wait has ended, for example after onDestroy
                        // cleared the flag, leave the text unchanged.
                        if (isWaitingMobileCode) {
                            getMobileCodeView.setText(getString(R.string.seconds, msg.arg1));
                        }
                        break;
                    case 2:
                        if (isWaitingMobileCode) {
                            isWaitingMobileCode = false;
                            getMobileCodeView.setText(getString(R.string.reget_mobile_code));
                            getMobileCodeView.setEnabled(true);

                        }
                        break;
                }
                return true;
            }
        });

        // Non-cancelable dialog shown by saveAuth. It is dismissed on each response branch of the
        // upload and save chain: after a failed or empty upload response, or after the save
        // response.
        dialog = new TszLoadingDialog.Builder(this).setCancelable(false).setHint(R.string.please_wait).build();

    }

    private void initView() {
        fullNameEdit = (EditText) findViewById(R.id.full_name);
        // Editing the name or ID marks the data as changed, which is what unlocks the button in
        // change-store mode, and then re-runs validation.
        fullNameEdit.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isDataChanged = true;
                checkData();
            }
        });

        idCardEdit = (EditText) findViewById(R.id.id_card);
        idCardEdit.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isDataChanged = true;
                checkData();
            }
        });
        idCardPositiveView = (ImageView) findViewById(R.id.id_card_positive_image);
        idCardNegativeView = (ImageView) findViewById(R.id.id_card_negative_image);
        idCardHandleView = (ImageView) findViewById(R.id.id_card_hand_image);

        phoneNumberEdit = (EditText) findViewById(R.id.phone_number);
        phoneNumberEdit.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The code button is enabled only when the number matches the pattern and no
                // countdown is running. The field has also changed, so validation runs again.
                if (pattern.matcher(s.toString()).matches() && !isWaitingMobileCode) {
                    getMobileCodeView.setEnabled(true);
                } else {
                    getMobileCodeView.setEnabled(false);
                }
                checkData();
            }
        });
        getMobileCodeView = (TextView) findViewById(R.id.get_mobile_code);
        mobileCodeEdit = (EditText) findViewById(R.id.mobile_code);
        mobileCodeEdit.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkData();
            }
        });
        nextView = (TextView) findViewById(R.id.next);
        nextViewMajia = (TextView) findViewById(R.id.next_majia);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        bottomBar = findViewById(R.id.bottom_bar);
        bottomBarMajia = findViewById(R.id.bottom_bar_majia);

        // In both store modes the phone verification section is hidden, and checkData skips its
        // phone checks because isStoreAuthMode is true.
        if (isChangeStoreMode) {
            findViewById(R.id.phone_number_auth_layout).setVisibility(View.GONE);
            nextView.setText(R.string.save_edit);
            nextViewMajia.setText(R.string.save_edit);
        } else if (isStoreAuthMode) {
            findViewById(R.id.phone_number_auth_layout).setVisibility(View.GONE);
            nextView.setText(R.string.next_step);
            nextViewMajia.setText(R.string.next_step);
        }

        // Posting defers the measurement until after layout, when getHeight returns the bar's real
        // height instead of 0.
        bottomBar.post(new Runnable() {
            @Override
            public void run() {
                bottomBarHeight = bottomBar.getHeight();
                findViewById(R.id.activity_view).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // A zero bottom comes from a first or detached layout pass, and comparing
                        // against it would look like a huge size change.
                        if (oldBottom == 0 || bottom == 0) {
                            return;
                        }
                        // When the root's bottom shrinks by at least the bar height, the keyboard
                        // is treated as shown. For example, with a 150 px bar and a bottom going
                        // from 1920 to 1100, the difference of 820 is at least 150, so the real
                        // bar is hidden and the majia bar is shown. Growth by more than the bar
                        // height restores the bar and the saved scroll position.
                        if (oldBottom - bottom >= bottomBarHeight) {
                            keyBroadShowScrollY = scrollView.getScrollY();
                            bottomBar.setVisibility(View.GONE);
                            bottomBarMajia.setVisibility(View.VISIBLE);
                        } else if (bottom - oldBottom > bottomBarHeight) {
                            bottomBar.setVisibility(View.VISIBLE);
                            bottomBarMajia.setVisibility(View.INVISIBLE);
                            scrollView.smoothScrollTo(0, keyBroadShowScrollY);
                        }
                    }
                });
            }

        });


    }

    private void bindData() {

        // Only extras that were supplied are prefilled. Each setText fires that field's watcher.
        if (fullName != null) {
            fullNameEdit.setText(fullName);
        }
        if (idCard != null) {
            idCardEdit.setText(idCard);
        }

        // A passed phone number is shown, and it is locked in change mode. Without one, the
        // logged-in user's number is used.
        if (phone != null) {
            phoneNumberEdit.setText(phone);
            if (isChangeMode) {
                phoneNumberEdit.setEnabled(false);
            }
        } else {
            phoneNumberEdit.setText(TszApplication.getInstance().getLoginModel().phoneNumber);
        }

        // Paths are assigned in list order. A list shorter than three throws at the first missing
        // index, and the catch leaves the later paths null, which keeps checkData failing. For
        // example, with two items, ipPath and inPath are set and ihPath stays null.
        if (pics != null) {
            try {
                ipPath = pics.get(0);
                MediaUtil.displayImage(ipPath, false, idCardPositiveView);
                inPath = pics.get(1);
                MediaUtil.displayImage(inPath, false, idCardNegativeView);
                ihPath = pics.get(2);
                MediaUtil.displayImage(ihPath, false, idCardHandleView);
            } catch (Exception ignore) {
            }
        }

        // The setText calls above triggered the watchers that set this flag. Resetting it means
        // prefilled values don't count as user edits.
        isDataChanged = false;
        checkData();
    }

    /**
     * The button is enabled when the name is not blank, the trimmed ID is 15 or 18 characters long
     * and all three image paths are non-null. Outside the store modes, the phone must also match
     * the pattern and the code must be exactly 4 characters; in change-store mode, isDataChanged
     * must also be true. For example, an 18-digit ID with only two photos disables the button. The
     * full ID check happens later through IDCard.IDCardValidate.
     */
    private void checkData() {
        boolean isVaild = true;
        if ("".equals(fullNameEdit.getText().toString().trim())) {
            isVaild = false;
        } else {
            if (idCardEdit.getText().toString().trim().length() != 15 && idCardEdit.getText().toString().trim().length() != 18) {
                isVaild = false;
            } else { // ID卡号有效
                if (ipPath == null || inPath == null || ihPath == null) {
                    isVaild = false;
                }
            }
        }

        if (!isStoreAuthMode) {
            if (!pattern.matcher(phoneNumberEdit.getText().toString()).matches()) {
                isVaild = false;
            } else { // 手机号有效
                if (mobileCodeEdit.getText().toString().length() != 4) {
                    isVaild = false;
                }
            }
        }

        if (isChangeStoreMode && !isDataChanged) {
            isVaild = false;
        }

        nextView.setEnabled(isVaild);
        nextViewMajia.setEnabled(isVaild);

    }

    /**
     * The button is disabled while the request is in flight and re-enabled on the response. On
     * success, a background thread queues the 60-second countdown on mobileCodeHandler.
     */
    public void getMobileCode(View view) {
        getMobileCodeView.setEnabled(false);

        String phoneNumber = phoneNumberEdit.getText().toString();

        Map<String, String> params = new HashMap<>();
        params.put("cityId", "" + TszApplication.getInstance().getUserSelectedCityModel().id);
        params.put("mobileNum", phoneNumber);
        params.put("type", "5");
        addRequest(Url.SEND_MOBILE_CODE, params, 0, new RequestQueue.OnResponseListener() {
            @Override
            public void onResponse(JSONObject response, int requestCode) {
                getMobileCodeView.setEnabled(true);
                if (response.optBoolean("success", false)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The thread posts message 0 at once, then ticks for i from 60 to 1
                            // with a delay of (60 - i) seconds, and finally message 2 at 60010 ms
                            // so it lands after the last tick. For example, i=60 shows 60 at 0 ms,
                            // and i=1 shows 1 at 59000 ms.
                            if (!isWaitingMobileCode) {
                                mobileCodeHandler.sendEmptyMessage(0);
                                for (int i = 60; i > 0; i--) {
                                    mobileCodeHandler.sendMessageDelayed(
                                            mobileCodeHandler.obtainMessage(1, i, 0), (60 - i) * 1000);
                                }
                                mobileCodeHandler.sendEmptyMessageDelayed(2, 60010);
                            }
                        }

                    }).start();
                }
            }
        });

        // Moves focus to the code field while keeping the keyboard hidden.
        mobileCodeEdit.requestFocus();
        imm.hideSoftInputFromWindow(mobileCodeEdit.getApplicationWindowToken(), 0);
    }

    /**
     * getCurrentFocus() returns null when no view has focus. The try block absorbs the resulting
     * exception so the picker still opens.
     */
    public void addIdCardPositiveImage(View view) {
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
            getCurrentFocus().clearFocus();
        } catch (Exception e) {
        }

        // One popup serves all three image slots. Its listener is replaced on each open, so a
        // choice starts the request codes of the slot that opened it.
        if (imageSelectorPopupWindow == null) {
            imageSelectorPopupWindow = new ImageSelectorPopupWindow(this);
        }
        imageSelectorPopupWindow.setOnSelectedListener(new ImageSelectorPopupWindow.OnSelectedListener() {
            @Override
            public void onSelected(int type) {
                switch (type) {
                    case TYPE_CAMERA:
                        // The camera writes to a new timestamped file in the external cache
                        // through EXTRA_OUTPUT. onActivityResult then looks for that file under
                        // the camera request code.
                        tempFile = new File(getExternalCacheDir(), "tsz_" + System.currentTimeMillis() + ".jpg");
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("return-data", false);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                        startActivityForResult(intent, SELECT_IP_IMAGE_FROM_CAMERA_REQUEST_CODE);
                        break;
                    case TYPE_GALLERY:
                        // The picker is limited to one image. onActivityResult reads its choice
                        // from the "resultData" list.
                        startActivityForResult(
                                new Intent(PersonalAuthActivity.this, PhotoPickerActivity.class)
                                        .putExtra("autoComplete", true)
                                        .putExtra("maxNum", 1),
                                SELECT_IP_IMAGE_FROM_GALLERY_REQUEST_CODE);
                        break;
                }
            }
        });
        imageSelectorPopupWindow.show(view);
    }

    /**
     * Same flow as the positive image, but using the negative slot's camera and gallery request
     * codes.
     */
    public void addIdCardNegativeImage(View view) {
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
            getCurrentFocus().clearFocus();
        } catch (Exception e) {
        }

        if (imageSelectorPopupWindow == null) {
            imageSelectorPopupWindow = new ImageSelectorPopupWindow(this);
        }
        imageSelectorPopupWindow.setOnSelectedListener(new ImageSelectorPopupWindow.OnSelectedListener() {
            @Override
            public void onSelected(int type) {
                switch (type) {
                    case TYPE_CAMERA:
                        tempFile = new File(getExternalCacheDir(), "tsz_" + System.currentTimeMillis() + ".jpg");
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("return-data", false);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                        startActivityForResult(intent, SELECT_IN_IMAGE_FROM_CAMERA_REQUEST_CODE);
                        break;
                    case TYPE_GALLERY:
                        startActivityForResult(
                                new Intent(PersonalAuthActivity.this, PhotoPickerActivity.class)
                                        .putExtra("autoComplete", true)
                                        .putExtra("maxNum", 1),
                                SELECT_IN_IMAGE_FROM_GALLERY_REQUEST_CODE);
                        break;
                }
            }
        });
        imageSelectorPopupWindow.show(view);
    }

    /**
     * Same flow as the positive image, but using the handheld slot's camera and gallery request
     * codes.
     */
    public void addIdCardHandImage(View view) {
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
            getCurrentFocus().clearFocus();
        } catch (Exception e) {
        }

        if (imageSelectorPopupWindow == null) {
            imageSelectorPopupWindow = new ImageSelectorPopupWindow(this);
        }
        imageSelectorPopupWindow.setOnSelectedListener(new ImageSelectorPopupWindow.OnSelectedListener() {
            @Override
            public void onSelected(int type) {
                switch (type) {
                    case TYPE_CAMERA:
                        tempFile = new File(getExternalCacheDir(), "tsz_" + System.currentTimeMillis() + ".jpg");
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("return-data", false);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                        startActivityForResult(intent, SELECT_IH_IMAGE_FROM_CAMERA_REQUEST_CODE);
                        break;
                    case TYPE_GALLERY:
                        startActivityForResult(
                                new Intent(PersonalAuthActivity.this, PhotoPickerActivity.class)
                                        .putExtra("autoComplete", true)
                                        .putExtra("maxNum", 1),
                                SELECT_IH_IMAGE_FROM_GALLERY_REQUEST_CODE);
                        break;
                }
            }
        });
        imageSelectorPopupWindow.show(view);
    }

    /**
     * Any non-empty message from IDCard.IDCardValidate rejects the ID with a toast. Otherwise,
     * change-store mode returns the data to the caller, store auth mode opens StoreAuthActivity,
     * and plain mode calls saveAuth.
     */
    public void next(View view) {
        if (isChangeStoreMode) {
            if (!"".equals(IDCard.IDCardValidate(idCardEdit.getText().toString().trim()))) {
                Toast.makeText(this, R.string.id_card_input_error, Toast.LENGTH_SHORT).show();
            } else {
                // The list is ordered positive, negative, handheld, which is the same order
                // bindData expects in PARAM_PICS_LIST.
                ArrayList<String> pics = new ArrayList<>();
                pics.add(ipPath);
                pics.add(inPath);
                pics.add(ihPath);
                setResult(200, new Intent().putExtra(RESULT_ID_CARD_STRING, idCardEdit.getText().toString().trim()).putExtra(
                        RESULT_ID_CARD_PICS_ARRAYLIST, pics).putExtra(RESULT_FULL_NAME_STRING, fullNameEdit.getText().toString().trim()));
                finish();
            }
        } else if (isStoreAuthMode) {
            if (!"".equals(IDCard.IDCardValidate(idCardEdit.getText().toString().trim()))) {
                Toast.makeText(this, R.string.id_card_input_error, Toast.LENGTH_SHORT).show();
            } else {
                ArrayList<String> pics = new ArrayList<>();
                pics.add(ipPath);
                pics.add(inPath);
                pics.add(ihPath);
                // StoreAuthActivity's outcome comes back through onActivityResult under
                // TO_STORE_AUTH_REQUEST_CODE.
                startActivityForResult(new Intent(this, StoreAuthActivity.class).putExtra("groupId", groupId)
                        .putExtra("fullName", fullNameEdit.getText().toString())
                        .putExtra("busiId", busiId)
                        .putExtra("idCard", idCardEdit.getText().toString())
                        .putExtra("idCardPics", pics), TO_STORE_AUTH_REQUEST_CODE);
            }
        } else {
            saveAuth();
        }
    }

    /**
     * Relies on checkData having made all three paths non-null before the button could be pressed.
     * Local files are added as "files" parts in positive, negative, handheld order, so the
     * server's returned URLs follow the same order.
     */
    private void saveAuth() {
        if (!"".equals(IDCard.IDCardValidate(idCardEdit.getText().toString().trim()))) {
            Toast.makeText(this, R.string.id_card_input_error, Toast.LENGTH_SHORT).show();
        } else {
            dialog.show();
            List<MultipartJSONObjectRequest.FileModel> files = new ArrayList<>();
            if (!ipPath.startsWith("http")) {
                files.add(new MultipartJSONObjectRequest.FileModel("files", ipPath));
            }
            if (!inPath.startsWith("http")) {
                files.add(new MultipartJSONObjectRequest.FileModel("files", inPath));
            }
            if (!ihPath.startsWith("http")) {
                files.add(new MultipartJSONObjectRequest.FileModel("files", ihPath));
            }

            // When all three paths are already URLs, the upload is skipped and the form is posted
            // directly.
            if (files.size() != 0) {
                Map<String, String> params = new HashMap<>();
                params.put("type", "13");
                addUploadRequest(Url.UPLOAD_MORE_FILE, params, files, 0, new RequestQueue.OnResponseListener() {
                    @Override
                    public void onResponse(JSONObject response, int requestCode) {
                        if (response.optBoolean("success", false)) {
                            // data holds one entry per uploaded file. The nested branches below
                            // skip the slots that were already URLs so each local path gets the
                            // next index.
                            JSONArray data = response.optJSONArray("data");
                            if (data != null) {
                                // 返回的地址按上传顺序对应尚未上传的本地图片
                                if (!ipPath.startsWith("http")) {
                                    ipPath = data.optJSONObject(0).optString("url", inPath);
                                    if (!inPath.startsWith("http")) {
                                        inPath = data.optJSONObject(1).optString("url", inPath);
                                        if (!ihPath.startsWith("http")) {
                                            ihPath = data.optJSONObject(2).optString("url", inPath);
                                        }
                                    } else if (!ihPath.startsWith("http")) {
                                        ihPath = data.optJSONObject(1).optString("url", inPath);
                                    }
                                } else if (!inPath.startsWith("http")) {
                                    inPath = data.optJSONObject(0).optString("url", inPath);
                                    if (!ihPath.startsWith("http")) {
                                        ihPath = data.optJSONObject(1).optString("url", inPath);
                                    }
                                } else {
                                    ihPath = data.optJSONObject(0).optString("url", inPath);
                                }
                                // All three paths are now URLs, so the certification form can be
                                // posted.
                                saveAuthFromServer();
                            } else {
                                dialog.dismiss();
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                saveAuthFromServer();
            }
        }
    }

    /**
     * Only plain mode reaches this method, so the phone number and SMS code are always sent.
     * picUrl joins the three paths with commas in positive, negative, handheld order.
     */
    private void saveAuthFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId + "");
        params.put("userName", fullNameEdit.getText().toString().trim());
        params.put("cardNo", idCardEdit.getText().toString().trim());
        params.put("picUrl", ipPath + "," + inPath + "," + ihPath);

        params.put("phone", phoneNumberEdit.getText().toString().trim());

        params.put("mobileCode", mobileCodeEdit.getText().toString().trim());
        if (isChangeMode) {
            params.put("updateFlag", "1"); // 1修改，其他都是首次填写
        }
        // The screen closes only when success is true, and the dialog is dismissed in both cases.
        addRequest(Url.SAVE_PERSONCERTIFICATION_INFO, params, 0, new RequestQueue.OnResponseListener() {
            @Override
            public void onResponse(JSONObject response, int requestCode) {
                if (response.optBoolean("success", false)) {
                    finish();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Pick results go to cropImage with the matching crop code. Crop results delete the camera
     * file and show the crop output. A store auth result of 200 broadcasts a refresh and finishes.
     * checkData runs after every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The only test for camera results is whether tempFile exists; resultCode is not read.
            case SELECT_IP_IMAGE_FROM_CAMERA_REQUEST_CODE:
                if (tempFile.exists()) {
                    cropImage(tempFile.getAbsolutePath(), CROP_IP_IMAGE_REQUEST_CODE);
                }
                break;
            case SELECT_IN_IMAGE_FROM_CAMERA_REQUEST_CODE:
                if (tempFile.exists()) {
                    cropImage(tempFile.getAbsolutePath(), CROP_IN_IMAGE_REQUEST_CODE);
                }
                break;
            case SELECT_IH_IMAGE_FROM_CAMERA_REQUEST_CODE:
                if (tempFile.exists()) {
                    cropImage(tempFile.getAbsolutePath(), CROP_IH_IMAGE_REQUEST_CODE);
                }
                break;
            case SELECT_IP_IMAGE_FROM_GALLERY_REQUEST_CODE:
                // Gallery results need RESULT_OK, and only the first selected path is cropped.
                if (resultCode == RESULT_OK) {
                    @SuppressWarnings("unchecked")
                    List<String> selects = (List<String>) data.getSerializableExtra("resultData");
                    if (selects != null && selects.size() != 0) {
                        cropImage(selects.get(0), CROP_IP_IMAGE_REQUEST_CODE);
                    }
                }
                break;
            case SELECT_IN_IMAGE_FROM_GALLERY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    @SuppressWarnings("unchecked")
                    List<String> selects = (List<String>) data.getSerializableExtra("resultData");
                    if (selects != null && selects.size() != 0) {
                        cropImage(selects.get(0), CROP_IN_IMAGE_REQUEST_CODE);
                    }
                }
                break;
            case SELECT_IH_IMAGE_FROM_GALLERY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    @SuppressWarnings("unchecked")
                    List<String> selects = (List<String>) data.getSerializableExtra("resultData");
                    if (selects != null && selects.size() != 0) {
                        cropImage(selects.get(0), CROP_IH_IMAGE_REQUEST_CODE);
                    }
                }
                break;
            case CROP_IP_IMAGE_REQUEST_CODE:
                // The camera file is deleted once cropping returns, whatever the crop's outcome.
                // Gallery sources are never deleted, because tempFile only names camera output.
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }

                // The crop output becomes the slot's path only if the file exists. Clearing
                // tempCropFile ties it to this one crop, and cropImage creates a fresh one next
                // time.
                if (tempCropFile.exists()) {
                    ipPath = tempCropFile.getAbsolutePath();
                    tempCropFile = null;
                    idCardPositiveView.setImageBitmap(BitmapFactory.decodeFile(ipPath));
                }
                isDataChanged = true;
                break;
            case CROP_IN_IMAGE_REQUEST_CODE:
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }

                if (tempCropFile.exists()) {
                    inPath = tempCropFile.getAbsolutePath();
                    tempCropFile = null;
                    idCardNegativeView.setImageBitmap(BitmapFactory.decodeFile(inPath));

                }
                isDataChanged = true;
                break;
            case CROP_IH_IMAGE_REQUEST_CODE:
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }

                if (tempCropFile.exists()) {
                    ihPath = tempCropFile.getAbsolutePath();
                    tempCropFile = null;
                    idCardHandleView.setImageBitmap(BitmapFactory.decodeFile(ihPath));
                }
                isDataChanged = true;
                break;
            case TO_STORE_AUTH_REQUEST_CODE:
                // 200 is the same success code this activity itself returns from next() in
                // change-store mode.
                if (resultCode == 200) {
                    sendBroadcast(new Intent("com.quatanor.tsz.redpacketgroup.action.refresh_status"));
                    finish();
                }
                break;
        }
        checkData();
    }

    /**
     * Writes to a new timestamped file in the external cache and requests a 856 by 540 crop. The
     * crop code passed in tells onActivityResult which slot receives tempCropFile.
     */
    private void cropImage(String path, int requestCode) {
        tempCropFile = new File(getExternalCacheDir(), "tsz_" + System.currentTimeMillis() + ".jpg");
        startActivityForResult(new Intent(this, CropImageActivity.class)
                .putExtra("sourceImagePath", path)
                .putExtra("outputPath", tempCropFile.getAbsolutePath())
                .putExtra("clipWidthSize", 856)
                .putExtra("clipHeightSize", 540),
                requestCode);
    }

    /**
     * Missing extras become 0, false or null; bindData then falls back or leaves the fields empty.
     * This method always returns true.
     */
    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        isChangeMode = intent.getBooleanExtra(PARAM_IS_CHANGE_MODE_BOOLEAN, false);
        fullName = intent.getStringExtra(PARAM_FULL_NAME_STRING);
        idCard = intent.getStringExtra(PARAM_ID_CARD_STRING);
        phone = intent.getStringExtra(PARAM_PHONE_STRING);
        pics = intent.getStringArrayListExtra(PARAM_PICS_LIST);
        isStoreAuthMode = intent.getBooleanExtra(PARAM_IS_STORE_AUTH_MODE_BOOLEAN, false);
        isChangeStoreMode = intent.getBooleanExtra(PARAM_IS_CHANGE_STORE_AUTH_MODEL_BOOLEAN, false);
        busiId = intent.getStringExtra(PARAM_GROUP_BUSI_ID_STRING);

        // Change-store mode is treated as a store mode, so the phone section stays hidden and the
        // phone checks are skipped.
        if (isChangeStoreMode) {
            isStoreAuthMode = true;
        }
        return true;
    }

    /**
     * Only the camera output path is saved; onCreate reads it back under the same "tempFile" key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempFile != null)
            outState.putString("tempFile", tempFile.getAbsolutePath());
    }

    /**
     * Clearing the flag and removing all three message types stops queued countdown messages from
     * updating the views after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isWaitingMobileCode = false;

        mobileCodeHandler.removeMessages(0);
        mobileCodeHandler.removeMessages(1);
        mobileCodeHandler.removeMessages(2);
    }
}
