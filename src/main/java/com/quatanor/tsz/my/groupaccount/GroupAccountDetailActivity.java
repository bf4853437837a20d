/*
 * Shows one group account's logo, name, group balance and hot-goods balance, with withdrawal,
 * recharge and transfer buttons plus an account-detail button in the action bar. The displayed
 * values come from launch-intent extras that checkIntent copies into fields; initView reads those
 * fields, so they must be set before the view is built. A transfer-success broadcast carrying a
 * new balance replaces the group-balance field and its text. Each later button press forwards the
 * current group id and balance to the screen it opens.
 */
package com.quatanor.tsz.my.groupaccount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.my.wallet.AccountDetailActivity;
import com.quatanor.tsz.my.wallet.BalanceRechargeActivity;
import com.quatanor.tsz.my.wallet.WithDrawalActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.CircleImageView;

/**
 * 小组账户详情界面
 */
public class GroupAccountDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys written by GroupAccountAdapter and read in checkIntent and the broadcast
     * receiver. The suffix names the getter used, so INT keys must carry int values, otherwise the
     * 0 default is read.
     */
    public static final String GROUP_LOGO_STRING = "groupLogo",
            GROUP_NAME_STRING = "groupName",
            GROUP_ACCOUNT_BALANCE_INT = "groupBalance",
            HOT_GOODS_ACCOUNT_BALANCE_INT = "hotGoodsBalance",
            TRANSFER_GROUP_ID_INTEGER = "transferGroupId";

    /**
     * Passed as the request code when the withdrawal screen is started.
     */
    public static final int ACCOUNT_DETAIL_RESULT_CODE = 3;

    /**
     * Request code used when starting the recharge screen.
     */
    private static final int START_RECHARGE_ACTIVITY_REQUEST_CODE = 4;

    private CircleImageView groupLogoView;
    private TextView districtView;
    private TextView groupAccountBalanceView;
    private TextView hotGoodsBalanceView;
    private LinearLayout withDrawalButton;
    private LinearLayout transferMoneyButton;
    private LinearLayout rechargeButton;
    private String groupLogo;
    private String groupName;
    /**
     * Amounts are held in hundredths and divided by 100.0 only when shown, e.g. 12050 displays as
     * 120.5.
     */
    private int groupAccountBalance;
    private int hotGoodsBalance;
    private int transferGroupId = 0;  // 转账小组id
    private double purse = 0;  // 用户账户金额
    private double feeRate;  // 支付提交费率
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_account_detail);
        setTitle(R.string.group_account_detail);
        initActionBar();
        initView();
        registerReceiver();
    }

    // 注册转账成功广播接收者以刷新小组余额
    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra yields 0, which then shows as a zero balance. The field is
                // updated as well as the text, so later clicks forward the new amount.
                groupAccountBalance = intent.getIntExtra(GROUP_ACCOUNT_BALANCE_INT, 0);
                groupAccountBalanceView.setText(getString(R.string.group_account_balance, TextFormat.formatMoney(groupAccountBalance / 100.0)));
            }
        };
        // Same action the list screen listens for, so one transfer updates both screens.
        IntentFilter filter = new IntentFilter("com.quatanor.tsz.action.ActionTransferMonetySuccess");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(receiver);
    }

    private void initActionBar() {
        TextView textView = new TextView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
        textView.setPadding(padding, padding, padding, padding);
        textView.setClickable(true);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setBackgroundResource(R.drawable.lollipop_button_selector);
        textView.setText(R.string.account_detail_text);
        textView.setTextColor(Color.parseColor("#ffffff"));
        textView.setOnClickListener(v -> {
            // groupId is 0 if the launching intent had no group id extra.
            startActivity(new Intent(GroupAccountDetailActivity.this, AccountDetailActivity.class)
                    .putExtra("groupId", transferGroupId));
        });
        getBaseActionBar().addView(textView, layoutParams);
    }

    private void initView() {
        groupLogoView = (CircleImageView) findViewById(R.id.group_logo);
        MediaUtil.displayImage(groupLogo, false, groupLogoView);
        districtView = (TextView) findViewById(R.id.district);
        districtView.setText(groupName);

        // 小组账户余额
        groupAccountBalanceView = (TextView) findViewById(R.id.group_account_balance);
        groupAccountBalanceView.setText(getString(R.string.group_account_balance, TextFormat.formatMoney(groupAccountBalance / 100.0)));
        // 热卖商品的余额
        hotGoodsBalanceView = (TextView) findViewById(R.id.hot_goods_earning);
        hotGoodsBalanceView.setText(getString(R.string.hot_goods_count_earning, TextFormat.formatMoney(hotGoodsBalance / 100.0)));
        withDrawalButton = (LinearLayout) findViewById(R.id.withdrawal_button);
        withDrawalButton.setOnClickListener(this);
        // Posted so it runs after layout, when getHeight returns the measured height rather than
        // 0; both divider lines are then given that height.
        withDrawalButton.post(() -> {
            int height = withDrawalButton.getHeight();
            findViewById(R.id.line1).getLayoutParams().height = height;
            findViewById(R.id.line2).getLayoutParams().height = height;
        });
        rechargeButton = (LinearLayout) findViewById(R.id.balance_recharge);
        rechargeButton.setOnClickListener(this);
        transferMoneyButton = (LinearLayout) findViewById(R.id.transfer_money);
        transferMoneyButton.setOnClickListener(this);
    }  // end initView()

    @Override
    public boolean checkIntent(Intent intent) {
        // initView reads these fields, so this must run first. Absent int extras default to 0, and
        // absent strings to null.
        groupLogo = intent.getStringExtra(GROUP_LOGO_STRING);
        groupName = intent.getStringExtra(GROUP_NAME_STRING);
        groupAccountBalance = intent.getIntExtra(GROUP_ACCOUNT_BALANCE_INT, 0);
        hotGoodsBalance = intent.getIntExtra(HOT_GOODS_ACCOUNT_BALANCE_INT, 0);
        transferGroupId = intent.getIntExtra(TRANSFER_GROUP_ID_INTEGER, 0);
        // Always accepts the intent, whatever extras it carries.
        return true;
    }

    @Override
    public void onClick(View v) {
        // All three buttons share this listener; any other view id does nothing.
        switch (v.getId()) {
            case R.id.withdrawal_button:// 提现
                startActivityForResult(new Intent(GroupAccountDetailActivity.this, WithDrawalActivity.class)
                        .putExtra("purse", purse), ACCOUNT_DETAIL_RESULT_CODE);
                break;
            case R.id.balance_recharge:// 余额充值
                // Recharge is sent as a group payment carrying the current group id and balance.
                startActivityForResult(new Intent(GroupAccountDetailActivity.this, BalanceRechargeActivity.class)
                                .putExtra("payRate", feeRate)
                                .putExtra("isGroupPay", true)
                                .putExtra("groupId", transferGroupId)
                                .putExtra("groupAccountBalance", groupAccountBalance)
                        , START_RECHARGE_ACTIVITY_REQUEST_CODE);
                break;
            case R.id.transfer_money:// 转账
                // The transfer screen gets the latest balance, including any update from the
                // broadcast receiver.
                startActivity(new Intent(GroupAccountDetailActivity.this, TransferAccountActivity.class)
                        .putExtra("transferGroupId", transferGroupId)
                        .putExtra(TransferAccountActivity.PARAM_GROUP_ACCOUNT_BALANCE, groupAccountBalance));
                break;
        }
    }

}
