/*
 * Shows the signed-in user's wallet: avatar, nickname, total balance, card balance and accumulated
 * earnings, fetched from the server each time the screen resumes. The reply fills these views and
 * stores purse, total money and fee rate. It also enables the withdrawal and recharge buttons,
 * whose enabled state then records that figures were loaded. Buttons and an action-bar entry open
 * the transfer, payment, withdrawal, recharge and account-detail screens and pass the stored
 * figures along. Returning from account detail or withdrawal clears the figures and reloads them,
 * and a successful recharge shows a confirmation dialog and reloads.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.my.settings.BindOtherAccountActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的钱包界面
 */
public class MyWalletActivity extends BaseActivity implements RequestQueue.OnResponseListener, View.OnClickListener {
    /**
     * Request code that tags the wallet query so onResponse can recognise its reply.
     */
    private static final int MY_WALLTE_PAGE = 2;
    public static final String PARAM_MONEY_DOUBLE = "money";
    public static final String PARAM_PURSE_DOUBLE = "purse";
    /**
     * Despite its name this is the request code for both the account-detail and withdrawal
     * screens, so returning from either runs the same clear-and-reload in onActivityResult.
     */
    public static final int ACCOUNT_DETAIL_RESULT_CODE = 3;
    private CircleImageView userThumbView;
    private TextView userNameView;
    private TextView mywallenyAllmoney;
    private TextView tszCardBalance;
    private double tszCardAmount;
    private TextView accumulatedEarnings;
    private ProgressBar progress;
    private TextView reloadHint;
    private RelativeLayout withDrawalButton;
    private RelativeLayout rechargeButton;
    /**
     * Total shown to the user, computed in onResponse as purse plus commissionWithdraw.
     */
    private double money;
    private double purse;
    private static final int START_RECHARGE_ACTIVITY_REQUEST_CODE = 4;
    private double feeRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.personal_wallet);
        setContentView(R.layout.activity_mywallet);
        initView();
    }

    private void initView() {
        RelativeLayout transferMoneyView = (RelativeLayout) findViewById(R.id.transfer_money);
        transferMoneyView.setOnClickListener(this);
        //付款
        RelativeLayout payMoneyView = (RelativeLayout) findViewById(R.id.pay_money);
        payMoneyView.setOnClickListener(this);
        userThumbView = (CircleImageView) findViewById(R.id.user_thumb);
        userNameView = (TextView) findViewById(R.id.user_name);
        mywallenyAllmoney = (TextView) findViewById(R.id.mywalleny_allmoney);
        tszCardBalance = (TextView) findViewById(R.id.tsz_card_balance);
        accumulatedEarnings = (TextView) findViewById(R.id.accumulated_earnings);
        progress = (ProgressBar) findViewById(R.id.progress);
        reloadHint = (TextView) findViewById(R.id.reload_hint);
        reloadHint.setOnClickListener(this);
        withDrawalButton = (RelativeLayout) findViewById(R.id.withdrawal_button);
        withDrawalButton.setOnClickListener(this);
        rechargeButton = (RelativeLayout) findViewById(R.id.balance_recharge);
        rechargeButton.setOnClickListener(this);

        // An account-detail entry is built in code and added at the right end of the action bar.
        TextView accountDetailTextView = new TextView(this);
        accountDetailTextView.setTextColor(ContextCompat.getColor(this, R.color.color_white));
        accountDetailTextView.setTextSize(14);
        accountDetailTextView.setText(R.string.sended_redpacket2);
        accountDetailTextView.setBackgroundResource(R.drawable.lollipop_button_selector);
        accountDetailTextView.setClickable(true);
        accountDetailTextView.setGravity(Gravity.CENTER_VERTICAL);
        // This second setText replaces the text set above, so account_detail_text is what appears.
        accountDetailTextView.setText(getResources().getString(R.string.account_detail_text));
        accountDetailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyWalletActivity.this, AccountDetailActivity.class);
                // The account-detail screen gets the last loaded total and purse plus a
                // personalAccount flag of 1; before the first successful reply both amounts are 0.
                intent.putExtra(PARAM_MONEY_DOUBLE, money);
                intent.putExtra(PARAM_PURSE_DOUBLE, purse);
                intent.putExtra("personalAccount", 1);
                startActivityForResult(intent, ACCOUNT_DETAIL_RESULT_CODE);
            }
        });
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
        accountDetailTextView.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        getBaseActionBar().addView(accountDetailTextView, params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here keeps the figures current whenever the user comes back to this screen.
        getDataFromServer();
    }

    private void getDataFromServer() {
        // Nothing happens when no user is logged in; onUserLogin calls this again once a login is
        // reported.
        if (TszApplication.getInstance().isLogin()) {
            progress.setVisibility(View.VISIBLE);
            reloadHint.setVisibility(View.GONE);
            Map<String, String> param = new HashMap<>();
            param.put("userId", TszApplication.getInstance().getLoginModel().id);
            addRequest(Url.MYWALLET, param, MY_WALLTE_PAGE);
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // A logged-out user is sent to the login screen flagged as a relogin; true is returned in
        // both branches.
        if (!TszApplication.getInstance().isLogin()) {
            startActivity(new Intent(MyWalletActivity.this, LoginActivity.class).putExtra("isFromRelogin", true));
            return true;
        }
        return true;
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case MY_WALLTE_PAGE:
                try {
                    // The one-argument optBoolean gives false when the key is missing, which takes
                    // the failure branch.
                    Boolean success = response.optBoolean("success");
                    if (success == true) {
                        findViewById(R.id.mywalleny_allmoney_text).setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        JSONObject jsonObjectData = response.optJSONObject("data");
                        if (jsonObjectData != null) {
                            // purse and tszCardAmount use the one-argument optDouble, which yields
                            // NaN when the key is absent, while the commission fields fall back to
                            // 0.
                            tszCardAmount = jsonObjectData.optDouble("tszCardAmount");
                            tszCardBalance.setText(getResources().getString(R.string.tsz_card_balance, TextFormat.formatMoney(tszCardAmount)));
                            String headPic = jsonObjectData.optString("headPic");
                            MediaUtil.displayImage(headPic, userThumbView);
                            String nickName = jsonObjectData.optString("nickName");
                            userNameView.setText(nickName);
                            purse = jsonObjectData.optDouble("purse");
                            double commissionWithdraw = jsonObjectData.optDouble("commissionWithdraw", 0);
                            double commissionCount = jsonObjectData.optDouble("commissionCount", 0);
                            accumulatedEarnings.setText(getResources().getString(R.string.red_total_benifit, TextFormat.formatMoney(commissionCount)));
                            // For example, purse 10.50 and commissionWithdraw 2.00 give a
                            // displayed total of 12.50; accumulated earnings come from
                            // commissionCount instead.
                            money = purse + commissionWithdraw;
                            mywallenyAllmoney.setText(TextFormat.formatMoney(money));
                            double gameAmount = jsonObjectData.optDouble("gameAmount", 0) / 100;
                            feeRate = jsonObjectData.optDouble("feeRate", 0);
                            // Enabling both buttons marks that figures have been loaded, and the
                            // failure branch below reads this state back.
                            rechargeButton.setEnabled(true);
                            withDrawalButton.setEnabled(true);
                            // The base handler is called only for a successful reply that carries
                            // a data object.
                            super.onResponse(response, requestCode);
                        }
                    } else {
                        //如果已经获取过余额信息，则不提示
                        if (!rechargeButton.isEnabled()) {
                            progress.setVisibility(View.GONE);
                            reloadHint.setVisibility(View.VISIBLE);
                        }
                        // Both buttons are disabled on any failed reply, even when earlier figures
                        // stay visible, so a further failure then shows the reload hint.
                        withDrawalButton.setEnabled(false);
                        rechargeButton.setEnabled(false);
                    }
                } catch (Exception e) {
                    // Any exception while parsing or updating views hides the progress bar and
                    // offers the reload hint.
                    progress.setVisibility(View.GONE);
                    reloadHint.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.transfer_money:
                startActivity(new Intent(MyWalletActivity.this, ChooseTransferAccountsActivity.class));
                break;
            case R.id.reload_hint:
                getDataFromServer();
                break;
            //付款
            case R.id.pay_money:
                startActivity(new Intent(MyWalletActivity.this, ChoosePayMoneyAccountActivity.class));
                break;
            case R.id.withdrawal_button:
                // Withdrawal receives purse alone, not the total that includes commissionWithdraw.
                startActivityForResult(new Intent(MyWalletActivity.this, WithDrawalActivity.class).putExtra(PARAM_PURSE_DOUBLE, purse), ACCOUNT_DETAIL_RESULT_CODE);
                break;
            case R.id.balance_recharge:
                // The fee rate from the last reply is passed under the key payRate and is 0 until
                // a reply has supplied it.
                startActivityForResult(new Intent(MyWalletActivity.this, BalanceRechargeActivity.class).putExtra("payRate", feeRate), START_RECHARGE_ACTIVITY_REQUEST_CODE);
                break;
        }
    }

    @Override
    public void onUserLogin() {
        getDataFromServer();
    }

    /**
     * The single View parameter matches the signature that a layout's android:onClick attribute
     * requires.
     */
    public void otherAccountBind(View view) {
        startActivity(new Intent(this, BindOtherAccountActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACCOUNT_DETAIL_RESULT_CODE:
                // The amounts are cleared and withdrawal and recharge are disabled until fresh data
                // arrives. This runs for any result code, including cancel.
                withDrawalButton.setEnabled(false);
                rechargeButton.setEnabled(false);
                mywallenyAllmoney.setText("");
                accumulatedEarnings.setText("");
                getDataFromServer();
                break;
            case START_RECHARGE_ACTIVITY_REQUEST_CODE:
                // Only result code 512 counts as a completed recharge; any other result skips both
                // the dialog and the reload.
                if (resultCode == 512) {
                    final double payAmount = data.getDoubleExtra("payAmount", 0);
                    final double accountBalance = data.getDoubleExtra("accountBalance", 0);
                    // The dialog is posted on the progress bar's handler to appear 200 ms later,
                    // while the reload below starts at once.
                    progress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new RechargeSuccessDialog(MyWalletActivity.this, payAmount, accountBalance).show();
                        }
                    }, 200);
                    getDataFromServer();
                }
                break;
        }
    }
}
