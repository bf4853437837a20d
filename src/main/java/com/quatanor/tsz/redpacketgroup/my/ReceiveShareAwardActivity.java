/*
 * Detail screen for a share-award red packet, built on the receive-detail base activity.
 * checkIntent stores the sender name and amount, then leaves the pass or fail decision to the base
 * class. The content hook styles the brand text and the hint text. Pressing back sends two update
 * broadcasts before closing.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.detail.AbstractReceiveRedPacketDetailActivity;

import org.jetbrains.annotations.Nullable;

public class ReceiveShareAwardActivity extends AbstractReceiveRedPacketDetailActivity {

    public static final String PARAM_RED_PACKET_GROUP_NAME_STRING = "name";
    public static final String PARAM_RED_PACKET_AMOUNT_DOUBLE = "redAmout";
    private TextView brandContentView;
    private TextView toYourCountView;
    private String masterName;
    private double redAmout;

    /**********************************************************
     * 功能描述：收到红包的主布局
     */
    @Nullable
    @Override
    public View onCreateContentLayout() {
        View layout = View.inflate(this, R.layout.activity_share_red_award, null);
        // findViewById searches the activity's current content, not the layout inflated above.
        // These views must therefore already exist in the base class's layout when this hook runs.
        brandContentView = (TextView) findViewById(R.id.brand_content);
        brandContentView.setText(getResources().getString(R.string.send_you_a_share_packet));
        brandContentView.setTextColor(Color.RED);
        brandContentView.setTextSize(12);
        toYourCountView= (TextView) findViewById(R.id.share_hint);
        toYourCountView.setVisibility(View.VISIBLE);
        toYourCountView.setText(getResources().getString(R.string.to_your_count));
        // The hint is shown in gray at text size 12.
        toYourCountView.setTextColor(Color.GRAY);
        toYourCountView.setTextSize(12);

        return layout;
    }

    /**********************************************************
     * 功能描述：从上一个界面获取到的数据
     */
    @Override
    public boolean checkIntent(@Nullable Intent intent) {
        masterName = intent.getStringExtra(PARAM_RED_PACKET_GROUP_NAME_STRING);
        // The amount defaults to 0 when the extra is missing, and masterName is null in that case.
        redAmout = intent.getDoubleExtra(PARAM_RED_PACKET_AMOUNT_DOUBLE, 0);
        // The base class's check decides whether the screen opens; the two reads above never
        // reject the intent.
        return super.checkIntent(intent);
    }

    /**********************************************************
     * 功能描述：发送广播，通知左侧列表，和分享记录各自更新
     */
    @Override
    protected void onBackButtonClicked(View view) {
        // Both broadcasts go out before finish, so receivers listening for these two actions can
        // refresh their lists and red packet status.
        sendBroadcast(new Intent("com.quatanor.tsz.aciton_updateShareList"));
        sendBroadcast(new Intent("com.quatanor.tsz.aciton_updateRedStatus"));
        finish();
    }

}
