/*
 * Shows a red-packet group detail screen built on AbstractRedPacketDetailActivity and adds an
 * action-bar icon that opens GroupMemeberActivity for the userId from the intent. checkIntent
 * stores that id and a title before passing the intent to the parent's check. A receiver
 * registered when the content is built listens for "delete_redgroup", closes the screen and
 * broadcasts the fight red-packet group list refresh action; onDestroy unregisters it.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity;
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment;

import org.jetbrains.annotations.Nullable;

public class ReceiveRedChatNoMessageActivty extends AbstractRedPacketDetailActivity {
    public static final String PARAM_RED_PACKET_GROUP_USERID_LONG = "userId";




    public static final String PARAM_RED_POOL_ID_INTEGER = "groupId";
    private long userId;
    private String title;
    private BroadcastReceiver receiver;

    @Override
    public View onCreateContentLayout() {

        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_receivered_nomessage, null);
        initActionBar();
        // Created and registered in the same call that builds the content; onDestroy unregisters
        // this exact instance, so that call must have run first.
        receiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
                sendBroadcast(new Intent(RedPacketGroupFragment.Companion.getACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST()));
            }
        };
        IntentFilter intentFilter=new IntentFilter("delete_redgroup");
        registerReceiver(receiver,intentFilter);

        return contentView;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean checkIntent(@Nullable Intent intent) {
        // With a null intent, userId stays 0 and title null, and the parent check still receives
        // the null.
        if (intent != null) {
            userId = intent.getLongExtra(PARAM_RED_PACKET_GROUP_USERID_LONG, 0);
            title = intent.getStringExtra("title");

        }
        return super.checkIntent(intent);
    }

    private void initActionBar() {
        ImageView imageView = new ImageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        imageView.setImageResource(R.mipmap.red_friend_03);
        imageView.setBackgroundResource(R.drawable.lollipop_button_selector);
        imageView.setClickable(true);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
        imageView.setPadding(padding, padding, padding, padding);
        getBaseActionBar().addView(imageView, params);
        imageView.setOnClickListener((v) -> {
            Intent intent = new Intent(ReceiveRedChatNoMessageActivty.this, GroupMemeberActivity.class);
            // userId is 0 when the extra was missing, and that 0 is still passed on under the
            // groupmasterId key.
            intent.putExtra("groupmasterId",userId);
            startActivity(intent);
        });
    }


}
