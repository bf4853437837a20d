/*
 * Screen for paying a typed amount to one recipient, whose id, group id, image and name come from
 * the launching intent, from the account balance, the card balance or WeChat Pay. On start it asks
 * the server for the user's balances and for whether a payment password is set and a phone number
 * is bound, and stores these in fields that payMoney later checks. payMoney validates the amount,
 * then gets the payment password through PaymentPwdVerifyDialog for the two balance sources, or
 * for WeChat checks that a phone is bound. startPayment then sends the payment request with a
 * payType chosen from the checked row. onResponse handles both replies, and returning from any
 * activity started here fetches the flags and balances again.
 */
package com.quatanor.tsz.my.wallet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.app.PaymentPwdVerifyDialog;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.my.settings.PaymentAndWithdrawalPwdActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.MoneyInputFilter;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.wxapi.WXPayHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 支付金额
 */
public class PayMoneyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Codes 1 and 3 tag server requests and are matched in onResponse; codes 2 and 4 are only
     * passed to startActivityForResult, and onActivityResult ignores which code came back.
     */
    private static final int PAY_MONEY_REQUEST_CODE = 3;
    private static final int SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE = 2;//设置支付提现密码
    private static final int BIND_PHONE_NUMBER_REQUEST_CODE = 4;
    private static final int GET_USER_AND_AMOUNT_REQUEST_CODE = 1;
    /**
     * Filled from the server reply; false means WeChat payment first sends the user to bind a
     * phone number.
     */
    private boolean isPhoneNum;
    private TextView leftAmountView;//账户余额
    private EditText transferAmountView;//转款多少钱
    private TextView tszCardView;//同商卡余额
    private ImageView thumbView;
    private TextView nickName;
    private TextView payMoneyView;
    private CheckBox tszCardCbView;
    private CheckBox leftMoneyCbView;
    private CheckBox wxCbView;
    private ProgressBar progressBar;

    /**
     * Used in the shown unit as is; tszCardAmount is divided by 100 everywhere it is shown or
     * compared, so a server value of 1250 becomes 12.5.
     */
    private double accountBalance;
    private double tszCardAmount;
    /**
     * Reassigned by both getUserAndAmountFromServer and startPayment, so onResponse and the
     * success dialog always dismiss the most recently created loading dialog.
     */
    private TszLoadingDialog progress;
    /**
     * Set only by the password dialog callbacks; it is concatenated into the payPwd parameter, so
     * if it was never set the text null is sent.
     */
    private String pwd;
    private LollipopDialog dialog;
    /**
     * Stays false until the first successful reply, so tapping pay before that reply shows the
     * set-password prompt.
     */
    private boolean isSecurityPwd;

    /**
     * Intent extra keys; checkIntent reads the recipient data under these names.
     */
    public static final String PARPARAM_ACCEPT_THUMB_STRING = "thumbLogo";//转款人头像
    public static final String PARAM_ACCEPT_NICK_NAME_STRING = "brandContent";//转款人昵称
    public static final String PARAM_ACCEPT_ID_LONG = "userId";//接收钱的人的id
    public static final String PARAM_ACCEPT_GROUP_ID_INT = "groupId";//接收钱的人的群id

    /**
     * Read and checked in checkIntent only; the payment request's userId is the logged-in user's
     * id, not this one.
     */
    private long userId;//接收钱的人的id
    private String thumbLogo;
    private String brandContent;
    /**
     * Sent as groupId in the payment request; it defaults to 0 when the extra is absent.
     */
    private int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // progressBar must be looked up before getUserAndAmountFromServer, which sets its
        // visibility, and initView must run before initData, which fills thumbView and nickName.
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.pay_money));
        setContentView(R.layout.activity_pay_money);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        getUserAndAmountFromServer();
        initView();
        initData();
    }

    /**
     * Shows the recipient's image and formatted name and wires each source row and its checkbox to
     * onClick.
     */
    private void initData() {
        MediaUtil.displayImage(thumbLogo, thumbView);
        nickName.setText(TextFormat.formatNickName(brandContent));
        tszCardCbView = (CheckBox) findViewById(R.id.tsz_card_checkbox);
        tszCardCbView.setOnClickListener(this);
        leftMoneyCbView = (CheckBox) findViewById(R.id.account_balance_checkbox);
        leftMoneyCbView.setOnClickListener(this);
        wxCbView = (CheckBox) findViewById(R.id.wx_checkbox);
        wxCbView.setOnClickListener(this);
        leftAmountView = (TextView) findViewById(R.id.account_balance);
        tszCardView = (TextView) findViewById(R.id.tsz_card_balance);
        RelativeLayout tszCardLayout = (RelativeLayout) findViewById(R.id.tsz_card_layout);
        tszCardLayout.setOnClickListener(this);
        RelativeLayout leftMoneyLayout = (RelativeLayout) findViewById(R.id.account_balance_layout);
        leftMoneyLayout.setOnClickListener(this);
        RelativeLayout wxPayLayout = (RelativeLayout) findViewById(R.id.wx_pay_layout);
        wxPayLayout.setOnClickListener(this);
    }

    private void initView() {
        thumbView = (ImageView) findViewById(R.id.thumb);
        nickName = (TextView) findViewById(R.id.nick_name);
        transferAmountView = (EditText) findViewById(R.id.transfer_amount);
        payMoneyView = (TextView) findViewById(R.id.pay_money);
        payMoneyView.setOnClickListener(this);
        TextView payMoneyHint = (TextView) findViewById(R.id.pay_amount_hint);
        payMoneyHint.setText(getResources().getString(R.string.pay_money_hint));
        // The length limit counts every character, the decimal point included, so "9999.99" is the
        // longest seven-character amount with two decimals.
        transferAmountView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7),new MoneyInputFilter()});
    }

    @Override
    public boolean checkIntent(Intent intent) {
        userId = intent.getLongExtra(PARAM_ACCEPT_ID_LONG, 0);
        thumbLogo = intent.getStringExtra(PARPARAM_ACCEPT_THUMB_STRING);
        brandContent = intent.getStringExtra(PARAM_ACCEPT_NICK_NAME_STRING);
        groupId = intent.getIntExtra(PARAM_ACCEPT_GROUP_ID_INT, 0);
        // Valid only with a positive id and strings that are not "". A missing string extra is
        // null, and "".equals(null) is false, so null passes.
        return userId > 0 && !"".equals(thumbLogo) && !"".equals(brandContent);
    }

    @Override
    public void onClick(View view) {
        // The three sources behave as a radio group: a row or its checkbox checks that source and
        // clears the other two. The checkbox toggles itself before this runs, so forcing it to
        // true keeps a second tap from unchecking it.
        switch (view.getId()) {
            case R.id.tsz_card_layout:
            case R.id.tsz_card_checkbox: {
                tszCardCbView.setChecked(true);
                leftMoneyCbView.setChecked(false);
                wxCbView.setChecked(false);
                break;
            }
            case R.id.account_balance_layout:
            case R.id.account_balance_checkbox: {
                tszCardCbView.setChecked(false);
                leftMoneyCbView.setChecked(true);
                wxCbView.setChecked(false);
                break;
            }
            case R.id.wx_pay_layout:
            case R.id.wx_checkbox: {
                tszCardCbView.setChecked(false);
                leftMoneyCbView.setChecked(false);
                wxCbView.setChecked(true);
                break;
            }
            case R.id.pay_money: {
                payMoney();
                break;
            }
        }
    }

    private void payMoney() {
        // Runs before any amount check; the prompt cannot be cancelled, and setting a password
        // returns through onActivityResult, which reloads isSecurityPwd.
        if (!isSecurityPwd) {// 还未设置安全密码
            dialog = new LollipopDialog.Builder(PayMoneyActivity.this)
                    .setCancelable(false)
                    .setContent(R.string.your_not_set_payment_password)
                    .setPositiveButtonText(R.string.go_to_set)
                    .setDialogListener(buttonId -> {
                        if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {// 去设置
                            startActivityForResult(new Intent(PayMoneyActivity.this, PaymentAndWithdrawalPwdActivity.class).putExtra("isForgetPassword", true), SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE);
                            dialog.dismiss();
                        }
                    }).build();
            dialog.show();
            return;
        }
        // An empty field gets the first toast; Double.parseDouble("0.00") is 0, so a zero amount
        // gets the second toast.
        String amount = transferAmountView.getText().toString();//支付金额
        if ("".equals(amount)) {
            Toast.makeText(PayMoneyActivity.this, R.string.input_pay_amout, Toast.LENGTH_SHORT).show();
        } else if (Double.parseDouble(amount) <= 0) {
            Toast.makeText(PayMoneyActivity.this, R.string.input_pay_amout1, Toast.LENGTH_SHORT).show();
        } else if ("".equals(transferAmountView.getText().toString())) {// 用户还没有填写金额
            Toast.makeText(this, getResources().getString(R.string.input_pay_amout), Toast.LENGTH_SHORT).show();
        } else {
            if (!isSecurityPwd && (leftMoneyCbView.isChecked() || tszCardCbView.isChecked())) {// 还未设置安全密码
                new LollipopDialog.Builder(PayMoneyActivity.this)
                        .setCancelable(false)
                        .setContent(R.string.your_not_set_payment_password)
                        .setPositiveButtonText(R.string.go_to_set)
                        .setNegativeButtonText(R.string.retry)
                        .setDialogListener(buttonId -> {
                            if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {// 去设置
                                startActivityForResult(new Intent(PayMoneyActivity.this, PaymentAndWithdrawalPwdActivity.class).putExtra("isForgetPassword", true), SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE);
                            }
                        }).build().show();
            }
            // Compared with accountBalance directly: with a balance of 50, entering 50.01 shows a
            // toast and stops, while 50 opens the password dialog, whose success stores pwd and
            // starts the payment.
            if (leftMoneyCbView.isChecked()) {
                if (Double.valueOf(transferAmountView.getText().toString()) > accountBalance) {//输入金额超过可用余额
                    Toast.makeText(this, getResources().getString(R.string.lackofbalance2), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    PaymentPwdVerifyDialog dialog = new PaymentPwdVerifyDialog(PayMoneyActivity.this, getString(R.string.pay_to_somebody, brandContent), Double.valueOf(transferAmountView.getText().toString()), accountBalance, PaymentPwdVerifyDialog.PayType.TYPE_ACCOUNT_BALANCE);
                    dialog.setOnInputSuccessListener((type, password) -> {// 这里只关注支付密码
                        pwd = password;
                        startPayment();
                    }).show();
                }
            }
            // The limit is the card amount over 100: with tszCardAmount 1250, amounts up to 12.5
            // pass.
            if (tszCardCbView.isChecked()) {
                if (Double.valueOf(transferAmountView.getText().toString()) > tszCardAmount/100) {//输入金额超过可用余额
                    Toast.makeText(this, getResources().getString(R.string.lackofbalance2), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    PaymentPwdVerifyDialog dialog = new PaymentPwdVerifyDialog(PayMoneyActivity.this, getString(R.string.pay_to_somebody, brandContent), Double.valueOf(transferAmountView.getText().toString()), tszCardAmount/100, PaymentPwdVerifyDialog.PayType.TYPE_TSZ_CARD);
                    dialog.setOnInputSuccessListener((type, password) -> {// 同商卡验证支付密码
                        pwd = password;
                        startPayment();
                    }).show();

                }
            }
            // WeChat needs no payment password here. After binding, onActivityResult only reloads
            // the data, so the user must tap pay again.
            if (wxCbView.isChecked()) {//   微信支付
                if (!isPhoneNum) {//如果未绑定手机号，则先绑定手机号
                    startActivityForResult(new Intent(this, BindPhoneNumActivity.class), BIND_PHONE_NUMBER_REQUEST_CODE);
                } else {//否则直接支付
                    startPayment();
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every result code and outcome, so a newly set password or bound phone is picked
        // up before the next payMoney.
        getUserAndAmountFromServer();
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startPayment() {
        // payType is 3 for the account balance, 5 for the card, and 1 otherwise, which is WeChat.
        // The balance row is tested first.
        progress = new TszLoadingDialog.Builder(PayMoneyActivity.this).setCancelable(false).setHint(R.string.payment_ing).build();
        progress.show();
        if(leftMoneyCbView.isChecked()){
            getPaymentResultFromServer(3);
        }else if(tszCardCbView.isChecked()){
            getPaymentResultFromServer(5);
        }else{
            getPaymentResultFromServer(1);
        }
    }

    private void getPaymentResultFromServer(int payType) {
        // Nothing is sent when no user is logged in.
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", TszApplication.getInstance().getLoginModel().id);
            // The amount is sent as the raw field text, exactly as typed.
            params.put("amount", transferAmountView.getText().toString());
            params.put("groupId", groupId + "");
            params.put("payType", payType + "");
            params.put("payPwd", pwd + "");
            addRequest(Url.PAY_AND_TRANSFER_MONEY, params, PAY_MONEY_REQUEST_CODE);
        }
    }

    private void getUserAndAmountFromServer() {
        // The bar is hidden only by a successful reply in onResponse.
        progressBar.setVisibility(View.VISIBLE);
        progress = new TszLoadingDialog.Builder(PayMoneyActivity.this)
                .setCancelable(false)
                .setHint(R.string.please_wait)
                .build();
        progress.show();
        if (TszApplication.getInstance().isLogin()) {
            addRequest(Url.GET_USER_AND_AMOUNT, null, GET_USER_AND_AMOUNT_REQUEST_CODE);
            progress.dismiss();
        }
    }


    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_USER_AND_AMOUNT_REQUEST_CODE: {
                // Missing amounts default to 0.0; the balance key is "AccountBalance", with a
                // capital A.
                if (response.optBoolean("success")) {
                    progressBar.setVisibility(View.GONE);
                    JSONObject data = response.optJSONObject("data");
                    isPhoneNum = data.optBoolean("isPhoneNum");
                    accountBalance = data.optDouble("AccountBalance", 0.0);
                    tszCardAmount = data.optDouble("tszCardAmount", 0.0);
                    isSecurityPwd = data.optInt("isSecurityPwd") != 0;
                    tszCardView.setText(getResources().getString(R.string.balance_, TextFormat.formatMoney(tszCardAmount / 100)));
                    leftAmountView.setText(getResources().getString(R.string.balance_, TextFormat.formatMoney(accountBalance)));
                    isPhoneNum = data.optBoolean("isPhoneNum");
                }
                break;
            }
            case PAY_MONEY_REQUEST_CODE: {
                // The loading dialog from startPayment is dismissed before the reply is read,
                // whatever its outcome.
                progress.dismiss();
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    int code = data.optInt("code", 0);
                    // The checkbox is read again at reply time to choose the WeChat path, which
                    // hands partnerId and prepayId to WXPayHelper and handles its errCode in the
                    // callback.
                    if (wxCbView.isChecked()) {
                        String partnerId = data.optString("partnerId");
                        String prepayId = data.optString("prepayId");
                        String orderId = data.optString("orderId");
                        WXPayHelper.getInstance().sendPayToWX(partnerId, prepayId, resp -> {
                            switch (resp.errCode) {
                                // errCode 0 broadcasts the refresh action and shows the success
                                // dialog.
                                case 0://支付成功
                                    sendBroadcast(new Intent("com.quatanor.tsz.action.refresh_recent_pay"));
                                    TszCardPaySuccess();
                                    break;
                                // errCode -2 keeps the screen open so the user can try again; any
                                // other code closes it.
                                case -2://未支付
                                    Toast.makeText(PayMoneyActivity.this, R.string.not_pay, Toast.LENGTH_SHORT).show();
                                    progress.dismiss();
                                    break;
                                default:
                                    Toast.makeText(PayMoneyActivity.this, R.string.pay_failed, Toast.LENGTH_SHORT).show();
                                    finish();
                                    break;
                            }
                        });
                        break;
                    } else {
                        // code 0 is success. code 4 shows the server message and calls payMoney
                        // again, which reopens the password dialog for another try. Any other code
                        // shows the message with a forgot-password button.
                        if (code == 0) {
                            progress.dismiss();
                            TszCardPaySuccess();
                        } else if (code == 4) {
                            progress.dismiss();
                            Toast.makeText(PayMoneyActivity.this, data.optString("msg", ""), Toast.LENGTH_SHORT).show();
                            payMoney();
                        } else {
                            progress.dismiss();
                            new LollipopDialog.Builder(PayMoneyActivity.this)
                                    .setCancelable(false)
                                    .setContent(data.optString("msg", ""))
                                    .setPositiveButtonText(R.string.forget_pwdd)
                                    .setDialogListener(buttonId -> {
                                        // The positive button opens password reset; any other
                                        // button calls payMoney to retry.
                                        if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                            startActivityForResult(new Intent(this, PaymentAndWithdrawalPwdActivity.class).putExtra("isForgetPassword", true), SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE);
                                        } else {
                                            payMoney();
                                        }
                                    }).build().show();
                        }
                    }
                } else {
                    progress.dismiss();
                }
            }
        }
        super.onResponse(response, requestCode);
    }


    /**
     * Used for all three sources. The remaining balance is computed locally from the values loaded
     * before paying: a card value of 1250 and an amount of 2.5 give 12.5 - 2.5 = 10.0. For WeChat
     * the line is hidden.
     */
    private void TszCardPaySuccess() {
        progress.dismiss();
        RelativeLayout dialogLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.pay_money_success_layout, null);
        TextView leftMoneyView = (TextView) dialogLayout.findViewById(R.id.left_money);
        leftMoneyView.setVisibility(View.VISIBLE);
        if (tszCardCbView.isChecked()) {
            leftMoneyView.setText(getResources().getString(R.string.tsz_card_left_money, TextFormat.formatMoney((tszCardAmount / 100 - Double.valueOf(transferAmountView.getText().toString())))));
        } else if (leftMoneyCbView.isChecked()) {
            leftMoneyView.setText(getResources().getString(R.string.left_money, TextFormat.formatMoney((accountBalance - Double.valueOf(transferAmountView.getText().toString())))));
        } else {
            leftMoneyView.setVisibility(View.GONE);
        }
        TextView hintView = (TextView) dialogLayout.findViewById(R.id.hint);
        hintView.setText(getResources().getString(R.string.tsz_card_pay_success));
        hintView.setTextSize(16);
        // Only an outside touch is blocked, so the back key can still close this dialog without
        // running the i_know handler.
        Dialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(false);//点击外部不消失
        dialog.show();
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Width is 80% of the display: a 1080-pixel-wide screen gives 864.
        lp.width = (int) (display.getWidth() * 0.8);
        dialog.getWindow().setAttributes(lp);
        // The custom layout is set after show(), so it replaces the default content AlertDialog
        // builds when it is shown.
        dialog.getWindow().setContentView(dialogLayout);
        // Closing here is the only path that both broadcasts the refresh action and finishes the
        // screen.
        dialogLayout.findViewById(R.id.i_know).setOnClickListener(view -> {
            dialog.dismiss();
            sendBroadcast(new Intent("com.quatanor.tsz.action.refresh_recent_pay"));
            finish();
        });
    }
}
