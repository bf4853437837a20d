/*
 * Runs the phone-number login screen: the user enters a mobile number, requests an SMS code and
 * logs in with that code, or signs in through WeChat, QQ or Weibo. Both text fields feed
 * onTextChanged, which enables the send-code button only for a number matching the pattern, and
 * the login button only when the code is also four characters long. Requests go out through
 * addRequest with a request code and come back to onResponse. onResponse re-enables the controls,
 * then either starts a 60-second resend countdown on mobileCodeHandler or stores a LoginModel in
 * the application. Once the SMS permission is granted through PermissionsActivity, a broadcast
 * receiver fills the code field from incoming messages.
 */
package com.quatanor.tsz.login;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.permission.PermissionsActivity;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.model.LoginModel;
import com.quatanor.tsz.model.RedPacketTemplateModel;
import com.quatanor.tsz.qqapi.QQLoginHelper;
import com.quatanor.tsz.util.OtherAccountLoginHelper;
import com.quatanor.tsz.weiboapi.WeiboLoginHelper;
import com.quatanor.tsz.wxapi.WXLoginHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements  View.OnClickListener, TextWatcher {
    /**
     * Request codes passed to addRequest and echoed back to onResponse, so it can tell the
     * send-code reply from the login reply; third-party logins reuse LOGIN_REQUEST_CODE and so
     * share the phone login's success path.
     */
    private static final int SEND_MOBILE_REQUEST_CODE = 0x01;
    private static final int LOGIN_REQUEST_CODE = 0x02;
    private static final int PERMISSION_REQUEST_CODE = 0x03;

    /**
     * Intent extra read by checkIntent; when true, the activity stack is left in place and a
     * successful login ends with setResult(200) and finish instead of opening MainActivity.
     */
    public static final String PARAM_IS_FROM_RELOGIN_BOOLEAN = "isFromRelogin";
    public static final String PARAM_MODEL_SERILAIZBLE = "model";

    /**
     * Format string from resources, filled with the remaining seconds by handler message 1.
     */
    private String seconds;

    private TextView getMobileCodeView;
    private EditText phoneNumberEdit;
    private EditText mobileCodeEdit;
    private TextView loginView;
    private ImageView tempLogin;
    /**
     * Compiled in initData and tested with matches(), so the whole text must be 11 digits: a 1,
     * then one of 3, 4, 5, 7 or 8, then nine more digits.
     */
    private Pattern pattern;

    /**
     * True while the resend countdown runs; set by handler message 0 and cleared by message 2 or
     * onDestroy. While true, onTextChanged does not re-enable the send-code button.
     */
    private boolean isWaitingMobileCode;
    /**
     * Runs on the main thread and drives the countdown: message 0 starts it, message 1 shows arg1
     * seconds left, message 2 resets the button.
     */
    private Handler mobileCodeHandler;
    private boolean isFormRelogin;
    private RedPacketTemplateModel tempModel;
    private ProgressBar progress;

    /**
     * Built on the first registration and kept so onDestroy can unregister it; stays null if the
     * SMS permission is never granted.
     */
    private BroadcastReceiver smsReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.no_pwd_login);
        setContentView(R.layout.activity_login);
        setBackButtonEnabled(false);

        initData();
        initView();
        // Asks for RECEIVE_SMS through PermissionsActivity after a 200 ms delay posted on the code
        // field; the answer arrives in onActivityResult, which registers the SMS receiver only on
        // a granted result.
        mobileCodeEdit.postDelayed(() -> startActivityForResult(new Intent(LoginActivity.this, PermissionsActivity.class)
                .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSIONS_STRING_ARRAY(), new String[]{Manifest.permission.RECEIVE_SMS})
                .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSION_NAME_STRING(), getString(R.string.read_sms)), PERMISSION_REQUEST_CODE)
                , 200);
    }

    private void initData() {
        seconds = getString(R.string.seconds);

        pattern = Pattern.compile("^[1]([3]|[4]|[5]|[7]|[8])[0-9]{9}");

        mobileCodeHandler = new Handler(msg -> {
            switch (msg.what){
                case 0:
                    isWaitingMobileCode = true;
                    getMobileCodeView.setEnabled(false);
                    break;
                case 1:
                    // Ticks and the reset are ignored once the flag is false, so they cannot
                    // rewrite the button after the countdown has been cleared.
                    if(isWaitingMobileCode){
                        getMobileCodeView.setText(String.format(seconds,msg.arg1));
                    }
                    break;
                case 2:
                    if(isWaitingMobileCode){
                        isWaitingMobileCode = false;
                        getMobileCodeView.setText(getString(R.string.reget_mobile_code));
                        getMobileCodeView.setEnabled(true);
                    }
                    break;
            }
            return true;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PERMISSION_REQUEST_CODE && resultCode == PermissionsActivity.Companion.getRESULT_PERMISSIONS_GRANTED()){
            registerReceiver();
        }
    }

    private void registerReceiver() {
        IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Priority 1000 places this receiver ahead of lower-priority receivers of the same ordered
        // broadcast.
        smsFilter.setPriority(1000);
        // Reuses the receiver object if one was built earlier, so onDestroy always unregisters the
        // same instance.
        if(smsReceiver == null){
            smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle bundle = intent.getExtras();        //通过bundle来获取信息
                    if (bundle != null) {
                        Object[] object = (Object[]) bundle.get("pdus");     //获得objects对象，短信都装在它里面 ，它是个数组。

                        if (object != null) {
                            // Each PDU is parsed and searched on its own, so a message split
                            // across several PDUs is checked piece by piece.
                            for (Object msg : object) {
                                SmsMessage sms = SmsMessage.createFromPdu((byte[]) msg);
                                String text = sms.getMessageBody();
                                if(text.contains(getString(R.string.login_sms_filter_kwd))){
                                    // Takes the four characters at index 20 to 23 of a message
                                    // containing the filter keyword as the code when they are all
                                    // digits. Four matches the length onTextChanged requires
                                    // before login is enabled.
                                    if(text.length() >= 24 && text.substring(20, 24).matches("\\d{4}")){
                                        String code = text.substring(20, 24);
                                        mobileCodeEdit.setText(code);
                                        mobileCodeEdit.setSelection(code.length());
                                        // Stops at the first matching PDU so later ones cannot
                                        // overwrite the filled code.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            };
        }

        registerReceiver(smsReceiver, smsFilter);
    }

    private void initView() {
        progress = (ProgressBar) findViewById(R.id.progress);

        RelativeLayout actionBar = getBaseActionBar();
        tempLogin = new ImageView(this);
        tempLogin.setImageResource(R.mipmap.close);

        tempLogin.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        tempLogin.setBackgroundResource(R.drawable.lollipop_button_selector);

        int margin = getResources().getDimensionPixelSize(R.dimen.margin_size);
        tempLogin.setPadding(margin, margin, margin*2, margin);

        tempLogin.setClickable(true);

        RelativeLayout.LayoutParams loginParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
        loginParams.addRule(RelativeLayout.CENTER_VERTICAL);
        actionBar.addView(tempLogin, loginParams);
        tempLogin.setOnClickListener(this);

        getMobileCodeView = findViewById(R.id.get_mobile_code);
        getMobileCodeView.setOnClickListener(this);

        loginView = findViewById(R.id.login);
        loginView.setOnClickListener(this);

        phoneNumberEdit = findViewById(R.id.phone_number);
        mobileCodeEdit = findViewById(R.id.mobile_code);
        phoneNumberEdit.addTextChangedListener(this);
        mobileCodeEdit.addTextChangedListener(this);

        LoginModel model = TszApplication.getInstance().getLoginModel();

        // setText fires onTextChanged, so a valid stored number enables the send-code button at
        // once; the cursor is then moved to the end of the text.
        phoneNumberEdit.setText(model.phoneNumber);
        phoneNumberEdit.setSelection(phoneNumberEdit.getText().length());

        TextView userAgreementView = findViewById(R.id.user_agreement);
        userAgreementView.setOnClickListener(this);

        RelativeLayout wechatLoginView = findViewById(R.id.wechat_login_item);
        wechatLoginView.setOnClickListener(this);

        RelativeLayout qqLoginView = findViewById(R.id.qq_login_item);
        qqLoginView.setOnClickListener(this);

        RelativeLayout sinaLoginView = findViewById(R.id.sina_login_item);
        sinaLoginView.setOnClickListener(this);
    }

    /**
     * Sends the selected city id and the typed number; the button stays disabled until onResponse
     * re-enables it, so no second send can start while this request is in flight.
     */
    private void sendMobileCode(){
        getMobileCodeView.setEnabled(false);
        String phoneNumber = phoneNumberEdit.getText().toString();

        Map<String, String> params = new HashMap<>();
        params.put("cityId", "" + TszApplication.getInstance().getUserSelectedCityModel().id);
        params.put("mobileNum", phoneNumber);
        params.put("type", "1");
        addRequest(Url.SEND_MOBILE_CODE, params, SEND_MOBILE_REQUEST_CODE);
    }

    /**
     * Locks both fields and the login button and shows the in-progress label until onResponse
     * restores them; the SMS code is sent as the password parameter.
     */
    private void login() {
        phoneNumberEdit.setEnabled(false);
        mobileCodeEdit.setEnabled(false);
        loginView.setText(R.string.loginning);
        loginView.setEnabled(false);
        String phoneNumber = phoneNumberEdit.getText().toString();
        String mobileCode = mobileCodeEdit.getText().toString();

        Map<String, String> params = new HashMap<>();
        params.put("cityId", "" + TszApplication.getInstance().getUserSelectedCityModel().id);
        params.put("phone", phoneNumber);
        params.put("password", mobileCode);
        // Defaults to 1 and is replaced by the manifest meta-data CHANNEL_ID (0 if that key is
        // absent). If the lookup throws, for example when there is no meta-data bundle, the
        // default stays.
        String channelId = "1";
        try{
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            channelId = "" + appInfo.metaData.getInt("CHANNEL_ID", 0);
        }catch (Exception ignore){
        }
        params.put("channelId", channelId);
        addRequest(Url.LOGIN, params, LOGIN_REQUEST_CODE);
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        // Restores the controls locked for each request before the result is read, so they come
        // back after a failure and even when the reply lacks success.
        switch (requestCode){
            case SEND_MOBILE_REQUEST_CODE:
                getMobileCodeView.setEnabled(true);
                break;
            case LOGIN_REQUEST_CODE:
                phoneNumberEdit.setEnabled(true);
                mobileCodeEdit.setEnabled(true);
                loginView.setText(R.string.login);
                loginView.setEnabled(true);
                break;
        }
        // Replies without a success key change nothing beyond the restored controls.
        if(response.has("success")) {
            switch (requestCode) {
                case SEND_MOBILE_REQUEST_CODE:
                    if(response.optBoolean("success", false)){
                        // Queues the whole countdown at once. For i from 60 down to 1, a tick is
                        // delayed (60-i) seconds, so 60 shows at 0 s and 1 at 59 s, and the reset
                        // follows at 60.01 s. The guard skips a second countdown while one is
                        // running.
                        new Thread(() -> {
                            if(!isWaitingMobileCode){
                                mobileCodeHandler.sendEmptyMessage(0);
                                for(int i=60;i>0;i--){
                                    mobileCodeHandler.sendMessageDelayed(mobileCodeHandler.obtainMessage(1, i, 0), (60-i)*1000);
                                }
                                mobileCodeHandler.sendEmptyMessageDelayed(2, 60010);
                            }
                        }).start();
                    }
                    break;
                case LOGIN_REQUEST_CODE:
                    if(response.optBoolean("success", false)){
                        LoginModel model = new LoginModel();
                        model.isLogin = true;
                        // For third-party logins the phone field was cleared before the request,
                        // so phoneNumber is an empty string there.
                        model.phoneNumber = phoneNumberEdit.getText().toString();
                        JSONObject data = response.optJSONObject("data");

                        // Stays 0 when data or loginUser is missing.
                        int isNewUser=0;

                        if(data != null){
                            model.verifyCode = data.optString("verifyCode");

                            JSONObject loginUser = data.optJSONObject("loginUser");

                            if(loginUser != null){
                                model.id = loginUser.optString("userId");
                                model.nickName = loginUser.optString("nickName");
                                isNewUser = loginUser.optInt("isNewUser");
                            }
                        }

                        TszApplication.getInstance().login(model, true);


                        // 设置 自定义账号统计ID
                        MobclickAgent.onProfileSignIn(model.phoneNumber+"");

                        if(!isFormRelogin){
                            // The isNewUser extra is true exactly when the server's isNewUser is 0
                            // or absent.
                            startActivity(new Intent(this, MainActivity.class).putExtra("isNewUser",isNewUser==0));
                        } else {
                            // Relogin flow: returns result code 200 to the caller and closes, back
                            // onto the stack that checkIntent left untouched.
                            setResult(200);
                            finish();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        if(intent != null){
            isFormRelogin = intent.getBooleanExtra(PARAM_IS_FROM_RELOGIN_BOOLEAN, false);
        }

        if(!isFormRelogin){
            TszApplication.getInstance().finishAllFromActivityStack();
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // Back is consumed: finishAllFromActivityStack is called instead of the default back
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            TszApplication.getInstance().finishAllFromActivityStack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // The close icon added in initView skips login: this screen finishes and MainActivity
        // opens, and any exception from these calls is swallowed.
        if(tempLogin.equals(v)){
            finish();
            try{
                TszApplication.getInstance().finishAllFromActivityStack();
                startActivity(new Intent(LoginActivity.this,MainActivity.class));
            }catch (Exception ignored){

            }
        } else {
            switch (v.getId()){
                case R.id.get_mobile_code:
                    sendMobileCode();
                    // Focus moves to the code field right after the request is queued, ready for
                    // the code.
                    mobileCodeEdit.requestFocus();
                    break;
                case R.id.login:
                    login();
                    break;
                case R.id.user_agreement:
                    startActivity(new Intent(this, UserAgreementActivity.class));
                    break;
                case R.id.wechat_login_item:
                    // Clearing the phone field disables both phone-login buttons through
                    // onTextChanged before the flow passes to the third-party helper.
                    phoneNumberEdit.setText("");
                    progress.setVisibility(View.VISIBLE);
                    // Only the WeChat path shows the progress bar, which the callback hides
                    // whatever the error code; a non-OK result ends the flow silently.
                    WXLoginHelper.getInstance().login((errorCode, model) -> {
                        progress.setVisibility(View.GONE);
                        if(errorCode == OtherAccountLoginHelper.LoginError.ERROR_OK){
                            thirdAccoutLoginFromServer(1, model);
                        }
                    });
                    break;
                case R.id.qq_login_item:
                    phoneNumberEdit.setText("");
                    QQLoginHelper.getInstance().login((errorCode, model) -> {
                        if(errorCode == OtherAccountLoginHelper.LoginError.ERROR_OK){
                            thirdAccoutLoginFromServer(2, model);
                        }
                    });
                    break;
                case R.id.sina_login_item:
                    phoneNumberEdit.setText("");
                    WeiboLoginHelper.getInstance().login((errorCode, model) -> {
                        if(errorCode == OtherAccountLoginHelper.LoginError.ERROR_OK){
                            thirdAccoutLoginFromServer(3, model);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Channel numbers follow the onClick callers: 1 WeChat, 2 QQ, 3 Weibo. WeChat sends its open
     * id as phone and the model id as unionId; the others send the model id as phone. The reply
     * returns under LOGIN_REQUEST_CODE, so onResponse handles it like a phone login.
     */
    private void thirdAccoutLoginFromServer(int channel, OtherAccountLoginHelper.UserBaseInfoModel model) {
        if (channel == 1) {
            HashMap<String, String> params = new HashMap<>();
            params.put("phone", model.wxOpenId);
            params.put("cityId", model.city);
            params.put("channel", "" + channel);
            // Prefixing with an empty string turns a null name or thumb into the text "null"
            // rather than a null map value.
            params.put("nickName", "" + model.name);
            params.put("headPic", "" + model.thumb);
            params.put("token", model.token);
            params.put("unionId", model.id);
            addRequest(Url.THIRD_ACCOUNT_LOGIN_REQUEST, params, LOGIN_REQUEST_CODE);
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("phone", model.id);
            params.put("cityId", model.city);
            params.put("channel", "" + channel);
            params.put("nickName", "" + model.name);
            params.put("headPic", "" + model.thumb);
            params.put("token", model.token);
            addRequest(Url.THIRD_ACCOUNT_LOGIN_REQUEST, params, LOGIN_REQUEST_CODE);
        }
    }

    @Override
    public void onUserLogin() {
        super.onUserLogin();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is created only after the permission is granted, so without this check
        // there would be nothing to unregister.
        if(smsReceiver != null){
            unregisterReceiver(smsReceiver);
        }
        // Clears the flag and drops all pending countdown messages, so none reach the handler
        // after the views are gone.
        isWaitingMobileCode = false;

        mobileCodeHandler.removeMessages(0);
        mobileCodeHandler.removeMessages(1);
        mobileCodeHandler.removeMessages(2);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Listener for both edit fields, so it re-checks the phone number whichever field changed.
        // The code length matters only for a valid number: with three characters login stays
        // disabled, and the fourth enables it.
        Matcher m = pattern.matcher(phoneNumberEdit.getText().toString());

        if(m.matches()){
            getMobileCodeView.setBackgroundResource(R.drawable.red_round_button_selector);
            if(!isWaitingMobileCode){
                getMobileCodeView.setEnabled(true);
            }
            if(mobileCodeEdit.getText().toString().length() == 4){
                loginView.setEnabled(true);
            } else {
                loginView.setEnabled(false);
            }
        } else {
            getMobileCodeView.setEnabled(false);
            loginView.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
