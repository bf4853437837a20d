/*
 * Supplies the content view and intent handling for a red packet detail screen built on the shared
 * detail activity. checkIntent saves the group name, logo, brand line, channel id and batch id
 * from the intent. The luck_look button forwards those values to
 * ReceiveRedPacketEveryLuckyActivity, and destroying the screen broadcasts a red status update.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity;
import com.quatanor.tsz.login.LoginActivity;

import org.jetbrains.annotations.Nullable;

public class RedEnvelopeGrabbedActivity extends AbstractRedPacketDetailActivity {

    private String groupName;
    private String thumb;
    private String brandContent;
    private int channalId;
    private int batchId;

    public static final String PARAM_RED_PACKET_GROUP_NAME_STRING = "redPacketGroupName";
    public static final String PARAM_RED_PACKET_GROUP_LOGO_STRING = "redPacketGroupLogo";
    /**
     * 品牌一句话宣传
     */
    public static final String PARAM_BRAND_CONTENT_STRING = "brandContent";

    /**
     * 渠道id
     */
    public static final String PARAM_CHANNALID_INT = "channalId";


    @Nullable
    @Override
    public View onCreateContentLayout() {
        View layout = View.inflate(this, R.layout.activity_redgrabbed, null);
        TextView luckLookView = (TextView) layout.findViewById(R.id.luck_look);
        // Passes the values saved by checkIntent plus a fixed redType of 1. Values the intent
        // lacked arrive as null or 0.
        luckLookView.setOnClickListener(v -> {
            Intent intent = new Intent(RedEnvelopeGrabbedActivity.this, ReceiveRedPacketEveryLuckyActivity.class);
            intent.putExtra(PARAM_RED_PACKET_GROUP_NAME_STRING, groupName);
            intent.putExtra(PARAM_RED_PACKET_GROUP_LOGO_STRING, thumb);
            intent.putExtra(PARAM_BRAND_CONTENT_STRING, brandContent);
            intent.putExtra(PARAM_CHANNALID_INT, channalId);
            intent.putExtra("redType", 1);
            intent.putExtra("batchId", batchId);
            startActivity(intent);

        });
        return layout;
    }

    @Override
    public boolean checkIntent(@Nullable Intent intent) {
        // A logged-out user is sent to login, but the method still reads the extras and returns
        // the parent's result.
        if (!TszApplication.getInstance().isLogin()) {
            //用户未登录 去重新登录
            Intent loginIntent = new Intent(RedEnvelopeGrabbedActivity.this, LoginActivity.class);
            loginIntent.putExtra("isFromRelogin", true);
            startActivity(loginIntent);
        }

        if (intent != null) {
            brandContent = intent.getStringExtra(PARAM_BRAND_CONTENT_STRING);
            thumb = intent.getStringExtra(PARAM_RED_PACKET_GROUP_LOGO_STRING);
            groupName = intent.getStringExtra(PARAM_RED_PACKET_GROUP_NAME_STRING);
            // Missing int extras default to 0.
            channalId= intent.getIntExtra(PARAM_CHANNALID_INT,0);
            batchId=intent.getIntExtra("batchId",0);
        }
        return super.checkIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Broadcasts the status-update action each time the activity is destroyed.
        sendBroadcast(new Intent("com.quatanor.tsz.aciton_updateRedStatus"));
        finish();
    }
}
