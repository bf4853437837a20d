/*
 * Shows a screen inviting the user to become a group's shop master. checkIntent reads the shop
 * name, business id and group id from the launching intent, and onCreate colours parts of two
 * texts. Tapping the button opens personal authentication in store mode, and tapping the
 * introduction opens a help dialog. A receiver registered in onCreate and unregistered in
 * onDestroy listens for the refresh-status action and then greys out the button and disables it.
 */
package com.quatanor.tsz.redpacketgroup.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.redpacketgroup.my.TransactionHelpDialog;
import com.quatanor.tsz.redpacketgroup.my.auth.PersonalAuthActivity;

public class FindGroupMasterActivity extends BaseActivity implements View.OnClickListener {

    public static final String PARAM_SHOP_NAME_STRING="shopName";
    public static final String PARAM_GROUP_BUSI_ID_STRING="busiId";
    public static final String PARAM_GROUP_ID_INTEGER="groupId";
    /**
     * Action the receiver below listens for; broadcasting it while this activity exists switches
     * the button to the in-review state.
     */
    public static final String ACTION_REFRESH_CERTIFICATION_STATUS = "com.quatanor.tsz.redpacketgroup.action.refresh_status";


    private TextView rechargeIntroduceView;
    private TransactionHelpDialog dialog;
    private BroadcastReceiver receiver;
    private String shopName;
    private String busiId;
    private int groupId;
    private TextView findMasterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // shopName is assigned only in checkIntent, so the title depends on that method having run
        // before this point.
        setTitle(shopName);
        setContentView(R.layout.activity_find_group_master);
        TextView hintView = (TextView) findViewById(R.id.hint);
        findMasterView = (TextView) findViewById(R.id.find_master);
        findMasterView.setOnClickListener(this);
        hintView.setOnClickListener(this);
        SpannableString spanString = new SpannableString(hintView.getText());
        ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_main));
        // Colours the hint from index 2 up to four characters before the end; for a 20-character
        // hint, characters 2 through 15 take the main colour.
        spanString.setSpan(span, 2, hintView.getText().length() - 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hintView.setText(spanString);

        TextView introduceView = (TextView) findViewById(R.id.introduce);
        introduceView.setOnClickListener(this);
        SpannableString spanIntroduce = new SpannableString(getResources().getString(R.string.tsz_recharge_card_introduce));
        ForegroundColorSpan spanIntro = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_main));
        // The range is measured on the view's current text but applied to the resource string; for
        // a 30-character text, characters 24 to 29 are coloured.
        spanIntroduce.setSpan(spanIntro, introduceView.getText().length() - 6, introduceView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        introduceView.setText(spanIntroduce);

        //注册广播接收者，收到认证状态刷新通知后将按钮置为认证中并禁用
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                findMasterView.setText(context.getResources().getString(R.string.auth_ing));
                findMasterView.setEnabled(false);
                findMasterView.setClickable(false);
                findMasterView.setTextColor(ContextCompat.getColor(FindGroupMasterActivity.this, R.color.color_white));
                findMasterView.setBackgroundResource(R.color.gray_bg);
            }
        };

        // The receiver stays registered until onDestroy, so a broadcast that arrives while another
        // screen is in front still updates the button.
        registerReceiver(receiver,new IntentFilter(ACTION_REFRESH_CERTIFICATION_STATUS));

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_master:
                // These extra keys are literal strings, separate from the PARAM constants, so the
                // receiving screen must read these exact names.
                startActivity(new Intent(FindGroupMasterActivity.this, PersonalAuthActivity.class)
                        .putExtra("isStoreAuthMode", true)
                        .putExtra("busiId",busiId)
                        .putExtra("groupId",groupId));
                break;
            case R.id.introduce:
                dialog = new TransactionHelpDialog(this, getResources().getString(R.string.what_tsz_recharge_card), getResources().getString(R.string.tsz_recharge_card_introduce_detail));
                dialog.show();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        shopName=intent.getStringExtra(PARAM_SHOP_NAME_STRING);
        busiId=intent.getStringExtra(PARAM_GROUP_BUSI_ID_STRING);
        groupId=intent.getIntExtra(PARAM_GROUP_ID_INTEGER,0);
        // Accepts the intent only when the shop name and business id are not empty and the group
        // id is positive; a missing group id falls back to 0 and fails.
        return !"".equals(shopName)&&!"".equals(busiId)&&groupId>0;
    }
}
