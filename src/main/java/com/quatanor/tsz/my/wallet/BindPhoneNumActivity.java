/*
 * Binds a phone number to the logged-in account with an SMS verification code. Shortly after
 * start-up it asks for the SMS-receive permission through PermissionsActivity and, if granted,
 * listens for incoming texts to fill the code field automatically. One TextWatcher on both edit
 * fields enables the get-code and bind buttons from the phone pattern and the code length. A
 * successful send-code response starts a 60-second countdown on mobileCodeHandler, the only place
 * isWaitingMobileCode becomes true. A successful bind response shows a dialog whose button sets
 * result 200 and finishes the screen.
 */
package com.quatanor.tsz.my.wallet;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.app.permission.PermissionsActivity;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BindPhoneNumActivity extends BaseActivity implements View.OnClickListener, TextWatcher {


    private static final int SEND_MOBILE_REQUEST_CODE = 1;
    private static final int BIND_PHONE_NUMBER_REQUEST_CODE = 2;
    private static final int PERMISSION_REQUEST_CODE = 3;


    private TextView getPhoneCodeView;
    private EditText mobileCodeView;
    private TextView bindPhoneView;
    /**
     * True from the countdown's start message until its end message or onDestroy; while true,
     * onTextChanged leaves the get-code button disabled and onResponse schedules no new countdown.
     */
    private boolean isWaitingMobileCode;
    /**
     * Built on the main thread, so countdown messages posted from the worker thread in onResponse
     * update views on the main thread.
     */
    private Handler mobileCodeHandler;
    private EditText phoneNumView;
    /**
     * Format string from R.string.seconds, filled with the seconds left on each countdown tick.
     */
    private String seconds;
    private Pattern pattern;
    private TszLoadingDialog progress;

    private BroadcastReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.bind_phone_num));
        setContentView(R.layout.activity_bind_phone_num);
        initData();
        initView();
        // Runs 200 ms later on the main thread; the permission screen's answer comes back in
        // onActivityResult under PERMISSION_REQUEST_CODE.
        mobileCodeView.postDelayed(()->{
            startActivityForResult(new Intent(BindPhoneNumActivity.this, PermissionsActivity.class)
                    .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSIONS_STRING_ARRAY(), new String[]{Manifest.permission.RECEIVE_SMS})
                    .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSION_NAME_STRING(), getString(R.string.read_sms))
                    , PERMISSION_REQUEST_CODE);
        },200);
    }

    private void initView() {
        mobileCodeView = (EditText) findViewById(R.id.mobile_code);
        // Both edit fields share this activity as their watcher, so a change in either one
        // re-evaluates both buttons.
        mobileCodeView.addTextChangedListener(this);
        getPhoneCodeView = (TextView) findViewById(R.id.get_mobile_code);
        getPhoneCodeView.setOnClickListener(this);
        bindPhoneView = (TextView) findViewById(R.id.login);
        bindPhoneView.setOnClickListener(this);
        phoneNumView = (EditText) findViewById(R.id.phone_num);
        phoneNumView.addTextChangedListener(this);
        // The listeners are attached and both button views are found before this setText, so
        // prefilling the number runs onTextChanged at once and sets the initial button states;
        // moving this line earlier would reach null views.
        phoneNumView.setText(TszApplication.getInstance().getLoginModel().phoneNumber);
        phoneNumView.setSelection(phoneNumView.getText().length());
    }

    private void sendMobileCode() {
        //验证码
        getPhoneCodeView.setEnabled(false);
        String phoneNumber = phoneNumView.getText().toString();
        Map<String, String> params = new HashMap<>();
        params.put("cityId", "" + TszApplication.getInstance().getUserSelectedCityModel().id);
        params.put("mobileNum", phoneNumber);
        params.put("type", "6");
        addRequest(Url.SEND_MOBILE_CODE, params, SEND_MOBILE_REQUEST_CODE);
    }

    private void initData() {
        seconds = getString(R.string.seconds);
        // Accepts exactly 11 digits starting with 1 and a second digit of 3, 4, 5, 7 or 8, because
        // matches() needs the whole text to fit: 13812345678 passes, while 16812345678 and
        // 1381234567 fail.
        pattern = Pattern.compile("^[1]([3]|[4]|[5]|[7]|[8])[0-9]{9}");
        // The callback returns true for every message, so each one is treated as handled. what 0
        // starts a countdown, 1 shows the seconds left from arg1, and 2 ends it; 1 and 2 do
        // nothing once isWaitingMobileCode is false.
        mobileCodeHandler = new Handler((msg) -> {
            switch (msg.what) {
                case 0: {
                    isWaitingMobileCode = true;
                    getPhoneCodeView.setEnabled(false);
                    break;
                }
                case 1: {
                    if (isWaitingMobileCode) {
                        getPhoneCodeView.setText(String.format(seconds, msg.arg1));
                    }
                    break;
                }
                case 2: {
                    if (isWaitingMobileCode) {
                        isWaitingMobileCode = false;
                        getPhoneCodeView.setText(getString(R.string.reget_mobile_code));
                        getPhoneCodeView.setEnabled(true);
                    }
                    break;
                }
            }
            return true;
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_mobile_code: {
                sendMobileCode();
                mobileCodeView.requestFocus();
                break;
            }
            case R.id.login: {
                // Built on the first bind click and reused afterwards; it is not cancelable, so it
                // stays up until onResponse dismisses it.
                if (progress == null) {
                    progress = new TszLoadingDialog.Builder(this)
                            .setCancelable(false)
                            .setHint(R.string.bind_phone_ing)
                            .build();
                }
                progress.show();
                bindPhone();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (resultCode == PermissionsActivity.Companion.getRESULT_PERMISSIONS_GRANTED()) {
                // The SMS receiver is registered only when the permission screen reports a grant;
                // otherwise the code has to be typed by hand.
                registerReceiver();
            }
        }
    }

    private void registerReceiver() {
        IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        smsFilter.setPriority(1000);
        // The receiver object is created once and the same instance is used if this method runs
        // again.
        if (smsReceiver == null) {
            smsReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // The pdus extra holds each raw PDU as a byte array; a text split into
                        // several parts arrives as several entries, and each is checked on its
                        // own.
                        Object[] smsObj = (Object[]) bundle.get("pdus");
                        if (smsObj == null) return;

                        for (Object object : smsObj) {
                            SmsMessage msg = SmsMessage.createFromPdu((byte[]) object);
                            String body = msg.getMessageBody();
                            // The length check guards substring(20, 24) against bodies shorter
                            // than 24 characters. Setting the code text fires onTextChanged, which
                            // enables binding when the phone number is also valid, and break keeps
                            // only the first matching part.
                            if (body.contains(getString(R.string.login_sms_filter_kwd))
                                    && body.length() >= 24 && body.substring(20, 24).matches("\\d{4}")) {
                                // Takes the four digits at positions 20 to 23 of the body,
                                // matching the four-digit length that enables binding in
                                // onTextChanged.
                                String code = body.substring(20, 24);
                                mobileCodeView.setText(code);
                                mobileCodeView.setSelection(code.length());
                                break;
                            }
                        }
                    }
                }
            };
        }
        registerReceiver(smsReceiver, smsFilter);
    }

    private void bindPhone() {
        HashMap<String, String> params = new HashMap<>();
        params.put("mobileNum", phoneNumView.getText().toString());
        params.put("cityId", TszApplication.getInstance().getUserSelectedCityModel().id + "");
        params.put("code", mobileCodeView.getText().toString());
        addRequest(Url.BIND_USER_MOBILE, params, BIND_PHONE_NUMBER_REQUEST_CODE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs for edits in either field and always tests the phone field rather than s. Example:
        // phone 13812345678 with code 1234 enables bind, with code 123 disables it; an invalid
        // phone disables both code entry and bind.
        if (pattern.matcher(phoneNumView.getText().toString()).matches()) {

            getPhoneCodeView.setBackgroundResource(R.drawable.red_round_button_selector);
            mobileCodeView.setEnabled(true);
            // During a countdown the get-code button stays disabled even when the number is valid.
            if (!isWaitingMobileCode) {
                getPhoneCodeView.setEnabled(true);
            }
            if (mobileCodeView.getText().toString().length() == 4) {
                bindPhoneView.setEnabled(true);
            } else {
                bindPhoneView.setEnabled(false);
            }
        } else {
            mobileCodeView.setEnabled(false);
            bindPhoneView.setEnabled(false);
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // smsReceiver is assigned only inside registerReceiver, which registers it right away, so
        // a non-null value means it was registered.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
        // Clearing the flag and the queued messages keeps countdown ticks from touching views
        // after the activity is destroyed.
        isWaitingMobileCode = false;
        mobileCodeHandler.removeMessages(0);
        mobileCodeHandler.removeMessages(1);
        mobileCodeHandler.removeMessages(2);
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        // This first switch runs for every response, even one without a success key: the get-code
        // button is re-enabled and the bind dialog dismissed.
        switch (requestCode) {
            case SEND_MOBILE_REQUEST_CODE: {
                getPhoneCodeView.setEnabled(true);
                break;
            }
            case BIND_PHONE_NUMBER_REQUEST_CODE: {
                progress.dismiss();
            }
        }
        // Responses without a "success" key skip the rest of the handling here.
        if(response.has("success")){
            switch (requestCode) {
                case SEND_MOBILE_REQUEST_CODE: {
                    boolean success = response.optBoolean("success", false);
                    if (success) {
                        // On a worker thread, message 0 goes out at once and tick i at (60 - i) *
                        // 1000 ms, so 60 shows at 0 ms and 1 at 59000 ms; the end message at 50 *
                        // 1200 + 10 = 60010 ms lands just after the last tick. The flag check
                        // skips scheduling while a countdown already runs.
                        new Thread(()->{
                            if (!isWaitingMobileCode) {
                                mobileCodeHandler.sendEmptyMessage(0);
                                for (int i = 60; i > 0; i--) {
                                    mobileCodeHandler.sendMessageDelayed(mobileCodeHandler.obtainMessage(1, i, 0), (60 - i) * 1000);
                                }
                                mobileCodeHandler.sendEmptyMessageDelayed(2, 50 * 1200 + 10);
                            }
                        }).start();
                    }
                    break;
                }
                case BIND_PHONE_NUMBER_REQUEST_CODE: {
                    boolean success = response.optBoolean("success", false);
                    if (success) {
                        JSONObject data = response.optJSONObject("data");
                        progress.dismiss();
                        bindPhoneSuccess();
                    } else {
                        progress.dismiss();
                    }
                    break;
                }
            }
            // The base handler sees only responses that carry a success key.
            super.onResponse(response, requestCode);
        }
    }

    private void bindPhoneSuccess() {
        RelativeLayout customizeDialog = (RelativeLayout) LayoutInflater.from(BindPhoneNumActivity.this).inflate(R.layout.chat_appreciates_enough_layout, null);
        TextView hint = (TextView) customizeDialog.findViewById(R.id.hint);
        hint.setText(getResources().getString(R.string.bind_phone_success));
        hint.setTextSize(16);
        // The dialog is shown before its window is resized and given the inflated content; the
        // width is 80% of the display, for example 864 px on a 1080 px wide display.
        final Dialog dlg = new AlertDialog.Builder(BindPhoneNumActivity.this).create();
        dlg.show();
        Display display = BindPhoneNumActivity.this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
        params.width = (int) (display.getWidth() * 0.8);
        dlg.getWindow().setAttributes(params);
        dlg.getWindow().setContentView(customizeDialog);
        // The acknowledgement button returns result 200 to the caller and closes this screen.
        customizeDialog.findViewById(R.id.i_know).setOnClickListener((view)-> {
            dlg.dismiss();
            setResult(200);
            finish();
        });

    }
}
