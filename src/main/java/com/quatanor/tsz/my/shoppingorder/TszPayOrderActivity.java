/*
 * Shows a checkout screen for one hot-goods product and submits the purchase. checkIntent takes
 * the product model and ids from the launching Intent, onCreate asks the server for the user's
 * card amount, balance and account flags, and the model fills the product views. Quantity changes
 * from the plus and minus buttons or from typing all pass through one TextWatcher that recomputes
 * the totals. The pay button runs payOrder, which checks the chosen method and then opens a
 * password dialog, the phone-binding screen or payHotGoodsOrderFromServer. onResponse then moves
 * on to the success screen, a WeChat payment, a retry or a password prompt, and onActivityResult
 * reloads the account data.
 */
package com.quatanor.tsz.my.shoppingorder;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.model.TszHotModel;
import com.quatanor.tsz.my.settings.PaymentAndWithdrawalPwdActivity;
import com.quatanor.tsz.my.wallet.BindPhoneNumActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.wxapi.WXPayHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class TszPayOrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys read in checkIntent; productId and groupId fall back to 0 when absent and
     * are sent with the order.
     */
    public static final String PARAM_TSZ_HOT_MODEL = "tszHotGoodModel";
    public static final String PARAM_RED_GROUP_MODEL = "redPakcetModel";
    public static final String PARAM_PRODUCT_ID_INTEGER = "productId";
    public static final String PARAM_GROUP_ID_INT = "groupId";
    private ImageView goodsLogoView;
    private TextView goodsDescView;
    private TextView goodsPriceView;
    private TextView expressAmountView;
    private TextView totalMoneyView;
    private TextView totalAmountView;
    private CheckBox accountBalanceCheckBox;
    private CheckBox wxPayCheckBox;
    private EditText editOrderDetailView;
    private TextView accountBalanceView;
    private TextView tszCardView;
    private EditText goodsNumView;
    /**
     * Divided by 100 wherever it is shown or compared, and null until the first successful account
     * response fills it.
     */
    private Double tszCardAmount;
    private double accountBalance;
    /**
     * Quantity ordered: starts at 1, is kept at 1 or more by the minus button, and is sent as
     * orderNum.
     */
    private int goodsNums = 1;
    private TszLoadingDialog progress;
    /**
     * Codes 1 and 3 tag server requests told apart in onResponse; codes 2 and 4 tag screens
     * started for a result, which onActivityResult handles the same way.
     */
    private static final int GET_USER_AND_AMOUNT_REQUEST_CODE = 0X01;
    private static final int SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE = 0X02;
    private static final int PAY_HOT_GOODS_REQUEST_CODE = 0X03;
    private static final int BIND_PHONE_NUBBER_REQUEST_CODE = 0X04;
    private int productId;
    private TszHotModel tszHotModel;
    private RedPacketGroupModel redPacketGroupModel;
    /**
     * True when the server reports a nonzero isSecurityPwd; payOrder requires it before balance or
     * card payment.
     */
    private boolean isSecurityPwd;
    /**
     * Password entered in the verify dialog, sent as payPwd for every method except WeChat.
     */
    private String pwd;
    private CheckBox rechargeCardCheckBox;
    private Boolean isPhoneNumber;
    private int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.pay_order));
        setContentView(R.layout.activity_pay_order_detail);
        // The account request is queued before the views are looked up; initView has to run before
        // initData, which writes into the views that initView finds.
        getUserAndAmountFromServer();
        initView();
        initData();
    }

    /**
     * Fills the product section for the starting quantity of 1. For example, a 10.00 product with
     * 5.00 postage shows postage 5.00, a total of 15.00 with 5.00 postage, and 15.00 to pay; with
     * zero postage both totals are just the product amount.
     */
    private void initData() {
        // An empty productPic falls back to the first entry of productPics.
        if ("".equals(tszHotModel.productPic)) {
            MediaUtil.displayImage(tszHotModel.productPics.get(0), goodsLogoView);
        } else {
            MediaUtil.displayImage(tszHotModel.productPic, goodsLogoView);
        }
        goodsDescView.setText(tszHotModel.productContent);
        goodsPriceView.setText(getResources().getString(R.string.goods_price, TextFormat.formatMoney(tszHotModel.productAmount)));

        if (tszHotModel.postageAmount == 0) {
            expressAmountView.setText(getResources().getString(R.string.is_free));
            totalMoneyView.setText(getResources().getString(R.string.money_total,
                    TextFormat.formatMoney(tszHotModel.productAmount), 0D));
            totalAmountView.setText(getResources().getString(R.string.goods_price,
                    TextFormat.formatMoney(tszHotModel.productAmount * goodsNums)));

        } else {
            expressAmountView.setText(getResources().getString(R.string.express_price, tszHotModel.postageAmount));
            totalMoneyView.setText(getResources().getString(R.string.money_total,
                    TextFormat.formatMoney(tszHotModel.productAmount + tszHotModel.postageAmount), TextFormat.formatMoney(tszHotModel.postageAmount)));
            totalAmountView.setText(getResources().getString(R.string.goods_price,
                    TextFormat.formatMoney((tszHotModel.productAmount * goodsNums) + tszHotModel.postageAmount)));

        }
    }

    private void initView() {
        tszCardView = (TextView) findViewById(R.id.recharge_card_account);
        RelativeLayout tszCardPayLayout = (RelativeLayout) findViewById(R.id.tsz_pay_layout);
        tszCardPayLayout.setOnClickListener(this);
        rechargeCardCheckBox = (CheckBox) findViewById(R.id.tsz_recharge_card_checkbox);
        rechargeCardCheckBox.setOnClickListener(this);
        RelativeLayout balancePayLayout = (RelativeLayout) findViewById(R.id.account_balance_layout);
        balancePayLayout.setOnClickListener(this);
        accountBalanceCheckBox = (CheckBox) findViewById(R.id.account_balance_checkbox);
        accountBalanceCheckBox.setOnClickListener(this);
        RelativeLayout wxPayLayout = (RelativeLayout) findViewById(R.id.wx_pay_layout);
        wxPayLayout.setOnClickListener(this);
        wxPayCheckBox = (CheckBox) findViewById(R.id.wx_pay_checkbox);
        wxPayCheckBox.setOnClickListener(this);
        editOrderDetailView = (EditText) findViewById(R.id.edit_order_detail);
        accountBalanceView = (TextView) findViewById(R.id.account_balance_txt);
        TextView payOrderView = (TextView) findViewById(R.id.pay_order);
        payOrderView.setOnClickListener(this);
        goodsLogoView = (ImageView) findViewById(R.id.goods_logo);
        goodsDescView = (TextView) findViewById(R.id.goods_desc);
        goodsPriceView = (TextView) findViewById(R.id.goods_price);
        expressAmountView = (TextView) findViewById(R.id.express_amount);
        totalMoneyView = (TextView) findViewById(R.id.total_money);
        totalAmountView = (TextView) findViewById(R.id.total_amount);
        ImageView plusNumView = (ImageView) findViewById(R.id.plus_num);
        plusNumView.setOnClickListener(this);
        ImageView minusNumView = (ImageView) findViewById(R.id.minus_num);
        minusNumView.setOnClickListener(this);
        goodsNumView = (EditText) findViewById(R.id.goods_num);
        // Every change to the count ends up here, including setText from the plus and minus
        // buttons, and it redraws the three price lines for the new quantity.
        goodsNumView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field is ignored, so clearing the text keeps the last count.
                // Text that does not fit in an int is ignored as well.
                if (!goodsNumView.getText().toString().isEmpty()) {
                    try {
                        goodsNums = Integer.valueOf(goodsNumView.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // For example, 3 items at 10.00 with 5.00 postage show 35.00 in both totals,
                    // with 5.00 passed as the postage part; with zero postage the totals are
                    // 30.00.
                    if (tszHotModel.postageAmount == 0) {
                        expressAmountView.setText(getResources().getString(R.string.is_free));
                        totalMoneyView.setText(getResources().getString(R.string.money_total,
                                TextFormat.formatMoney(tszHotModel.productAmount * goodsNums), 0D));
                        totalAmountView.setText(getResources().getString(R.string.goods_price,
                                TextFormat.formatMoney((tszHotModel.productAmount * goodsNums) + 0D)));
                    } else {
                        expressAmountView.setText(getResources().getString(R.string.express_price, tszHotModel.postageAmount));
                        totalMoneyView.setText(getResources().getString(R.string.money_total,
                                TextFormat.formatMoney(tszHotModel.productAmount * goodsNums + tszHotModel.postageAmount), tszHotModel.postageAmount));
                        totalAmountView.setText(getResources().getString(R.string.goods_price,
                                TextFormat.formatMoney(tszHotModel.productAmount * goodsNums + tszHotModel.postageAmount)));
                    }
                    // Puts the cursor after the last digit so further typing adds to the end of
                    // the count.
                    goodsNumView.setSelection(goodsNumView.getText().length());
                }
            }
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        tszHotModel = (TszHotModel) intent.getSerializableExtra(PARAM_TSZ_HOT_MODEL);
        redPacketGroupModel = (RedPacketGroupModel) intent.getSerializableExtra(PARAM_RED_GROUP_MODEL);
        productId = intent.getIntExtra(PARAM_PRODUCT_ID_INTEGER, 0);
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INT, 0);
        return tszHotModel != null;
    }

    /**
     * Shows a wait dialog the user cannot cancel, and only for a logged-in user queues the account
     * request and dismisses the dialog. Each call replaces the dialog held in progress, which
     * later branches of onResponse dismiss.
     */
    private void getUserAndAmountFromServer() {
        progress = new TszLoadingDialog.Builder(this)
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
        // Replies are told apart by the request code given to addRequest.
        switch (requestCode) {
            case GET_USER_AND_AMOUNT_REQUEST_CODE:
                if (response.optBoolean("success")) {
                    JSONObject data = response.optJSONObject("data");
                    // The card amount and the balance default to 0 when missing; only the card
                    // amount is divided by 100 before display.
                    tszCardAmount = data.optDouble("tszCardAmount", 0.00);
                    isPhoneNumber = data.optBoolean("isPhoneNum");
                    accountBalance = data.optDouble("AccountBalance", 0.00);
                    tszCardView.setText(getResources().getString(R.string.balance_, TextFormat.formatMoney(tszCardAmount / 100)));
                    // Any nonzero isSecurityPwd counts as a payment password being set.
                    isSecurityPwd = data.optInt("isSecurityPwd") == 0 ? false : true;
                    accountBalanceView.setText(getResources().getString(R.string.balance_, TextFormat.formatMoney(accountBalance)));
                }
                break;
            case PAY_HOT_GOODS_REQUEST_CODE:
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    // With WeChat chosen, the order reply carries the partnerId and prepayId that
                    // WXPayHelper needs to start the payment. The result then comes back through
                    // the callback and not through this response.
                    if (wxPayCheckBox.isChecked()) {
                        String partnerId = data.optString("partnerId");
                        String prepayId = data.optString("prepayId");
                        data.optString("orderId");
                        WXPayHelper.getInstance().sendPayToWX(partnerId, prepayId, (resp) -> {
                            switch (resp.errCode) {
                                // errCode 0 opens the success screen with the group id and both
                                // models, then closes checkout.
                                case 0:
                                    startActivity(new Intent(TszPayOrderActivity.this, TszHotGoodsPaySuccess.class)
                                            .putExtra("groupId", groupId)
                                            .putExtra("model", tszHotModel)
                                            .putExtra("redPacketModel", redPacketGroupModel)
                                    );
                                    finish();
                                    break;
                                // -2 keeps the screen open so the user can pay again; any other
                                // code closes it after a failure toast.
                                case -2:
                                    Toast.makeText(TszPayOrderActivity.this, R.string.not_pay, Toast.LENGTH_SHORT).show();
                                    progress.dismiss();
                                    break;
                                default:
                                    Toast.makeText(TszPayOrderActivity.this, R.string.pay_failed, Toast.LENGTH_SHORT).show();
                                    finish();
                                    break;
                            }
                        });
                    } else {
                        // For balance and card payments the server's own code decides the outcome:
                        // 0 means paid, 4 comes with a message to show, and other values lead to
                        // the set-password prompt.
                        int code = data.optInt("code");
                        if (code == 0) {
                            startActivity(new Intent(this, TszHotGoodsPaySuccess.class)
                                    .putExtra("groupId", groupId)
                                    .putExtra("redPacketModel", redPacketGroupModel)
                                    .putExtra("model", tszHotModel));
                            finish();
                        } else if (code == 4) {
                            progress.dismiss();
                            String message = data.optString("msg", "");
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                            // Runs the same checks again, which reopens the password dialog for
                            // the chosen method.
                            payOrder();
                        } else {
                            progress.dismiss();
                            new LollipopDialog.Builder(this)
                                    .setCancelable(false)
                                    .setContent(R.string.your_not_set_payment_password)
                                    .setPositiveButtonText(R.string.go_to_set)
                                    .setNegativeButtonText(R.string.retry)
                                    .setDialogListener(buttonId -> {
                                        // Only the positive button acts; the retry button just
                                        // closes the dialog.
                                        if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                            startActivityForResult(new Intent(this, PaymentAndWithdrawalPwdActivity.class)
                                                    .putExtra("isForgetPassword", true), SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE);
                                        }
                                    })
                                    .build()
                                    .show();
                        }
                    }
                } else {
                    progress.dismiss();
                    // An unsuccessful reply goes to the base class's handling after the wait
                    // dialog closes.
                    super.onResponse(response, requestCode);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the account data whatever the request or result code, so isSecurityPwd and
        // isPhoneNumber pick up a password that was just set or a phone that was just bound.
        getUserAndAmountFromServer();
    }

    @Override
    public void onClick(View view) {
        // Each row and its checkbox select the same payment method and uncheck the other two.
        // setChecked(true) also re-checks a box that its own click had just turned off.
        switch (view.getId()) {
            case R.id.account_balance_layout:
            case R.id.account_balance_checkbox:
                rechargeCardCheckBox.setChecked(false);
                accountBalanceCheckBox.setChecked(true);
                wxPayCheckBox.setChecked(false);
                break;
            case R.id.wx_pay_layout:
            case R.id.wx_pay_checkbox:
                rechargeCardCheckBox.setChecked(false);
                accountBalanceCheckBox.setChecked(false);
                wxPayCheckBox.setChecked(true);
                break;
            case R.id.plus_num:
                // Focus leaves the remarks field before the count changes. setText then fires the
                // TextWatcher, which reads goodsNums back from the text and redraws the totals.
                editOrderDetailView.clearFocus();
                goodsNums++;
                goodsNumView.setText(goodsNums + "");
                break;
            case R.id.minus_num:
                editOrderDetailView.clearFocus();
                // The count never goes below 1; at 1 the text is simply written again.
                if (goodsNums > 1) {
                    goodsNums--;
                    goodsNumView.setText(goodsNums + "");
                } else {
                    goodsNums = 1;
                    goodsNumView.setText("1");
                }
                break;
            case R.id.tsz_pay_layout:
            case R.id.tsz_recharge_card_checkbox:
                rechargeCardCheckBox.setChecked(true);
                accountBalanceCheckBox.setChecked(false);
                wxPayCheckBox.setChecked(false);
                break;
            case R.id.pay_order:
                payOrder();
                break;
        }
    }

    /**
     * Checks the chosen method, then runs the password, balance or phone step before any order is
     * sent.
     */
    private void payOrder() {
        // Balance and card payments need a payment password; without one the user is offered the
        // password settings screen.
        if ((!isSecurityPwd && accountBalanceCheckBox.isChecked()) || (!isSecurityPwd && rechargeCardCheckBox.isChecked())) {
            new LollipopDialog.Builder(this)
                    .setCancelable(false)
                    .setContent(R.string.your_not_set_payment_password)
                    .setPositiveButtonText(R.string.go_to_set)
                    .setNegativeButtonText(R.string.retry)
                    .setDialogListener(buttonId -> {
                        if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                            startActivityForResult(new Intent(this, PaymentAndWithdrawalPwdActivity.class)
                                    .putExtra("isForgetPassword", true), SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE);
                        }
                    })
                    .build()
                    .show();
        } else {
            if (accountBalanceCheckBox.isChecked()) {
                // The goods subtotal plus postage is compared with the balance, the same total the
                // password dialog is shown.
                // For example, 3 items at 10.00 with 5.00 postage against a balance of 32.00
                // fails this test, since the total is 35.00.
                if (tszHotModel.productAmount * goodsNums + tszHotModel.postageAmount > accountBalance) {
                    Toast.makeText(this, getResources().getString(R.string.lackofbalance2), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog receives the order total and the available balance; a correct entry
                // stores the password and sends the order with payType 3.
                PaymentPwdVerifyDialog dialog = new PaymentPwdVerifyDialog(this, getString(R.string.pay_to_business),
                        tszHotModel.productAmount * goodsNums + tszHotModel.postageAmount, accountBalance, PaymentPwdVerifyDialog.PayType.TYPE_ACCOUNT_BALANCE);
                dialog.setOnInputSuccessListener((payType, password) -> {
                    pwd = password;
                    payHotGoodsOrderFromServer(3);
                }).show();
            }
            if (rechargeCardCheckBox.isChecked()) {
                // tszCardAmount arrives in cents and is divided by 100 to compare in the same unit
                // as productAmount; for example 1250 becomes 12.50. This check, like the balance
                // check above it, includes postage in the comparison.
                if (tszHotModel.productAmount * goodsNums + tszHotModel.postageAmount > tszCardAmount / 100) {
                    Toast.makeText(this, getResources().getString(R.string.lackofbalance2), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Same flow as the balance branch, with the card amount in the same unit as
                // productAmount and payType 5.
                PaymentPwdVerifyDialog dialog = new PaymentPwdVerifyDialog(this, getString(R.string.pay_to_business),
                        tszHotModel.productAmount * goodsNums + tszHotModel.postageAmount, tszCardAmount / 100, PaymentPwdVerifyDialog.PayType.TYPE_TSZ_CARD);
                dialog.setOnInputSuccessListener((payType, password) -> {
                    pwd = password;
                    payHotGoodsOrderFromServer(5);
                }).show();
            }
            if (wxPayCheckBox.isChecked()) {
                // isPhoneNumber is a Boolean that is set only by a successful GET_USER_AND_AMOUNT
                // response. If WeChat is chosen before that response arrives, the request is sent again.
                if (isPhoneNumber == null) {
                    getUserAndAmountFromServer();
                } else if (isPhoneNumber) {
                    // A bound phone number is required for WeChat; the order goes out with payType
                    // 1 and no password.
                    payHotGoodsOrderFromServer(1);
                } else {
                    // Phone binding is started for a result so that onActivityResult reloads
                    // isPhoneNumber.
                    startActivityForResult(new Intent(this, BindPhoneNumActivity.class), BIND_PHONE_NUBBER_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * Builds the order form and queues it; the reply comes back to onResponse under
     * PAY_HOT_GOODS_REQUEST_CODE.
     */
    private void payHotGoodsOrderFromServer(int payType) {
        HashMap<String, String> params = new HashMap<>();
        // Reads the logged-in user's id from the application's login model.
        params.put("userId", TszApplication.getInstance().getLoginModel().id);
        params.put("orderNum", goodsNums + "");
        params.put("remarks", editOrderDetailView.getText().toString());
        params.put("productId", productId + "");
        params.put("payType", payType + "");
        // WeChat orders send an empty payPwd; other methods send the password captured by the
        // verify dialog.
        if (wxPayCheckBox.isChecked()) {
            params.put("payPwd", "");
        } else {
            params.put("payPwd", pwd);
        }
        params.put("groupId", groupId + "");
        addRequest(Url.HOT_GOODS_PAY, params, PAY_HOT_GOODS_REQUEST_CODE);
    }
}
