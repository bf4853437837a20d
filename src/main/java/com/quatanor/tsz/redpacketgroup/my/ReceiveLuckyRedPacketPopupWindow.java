/*
 * Full-screen popup that tells the user about a received red packet. show() stores the packet
 * fields, opens the window and fills in the avatar, the name and a status message chosen from
 * messageType and redState. The delete icon only dismisses the popup. The look-every-luck row
 * dismisses it and opens ReceiveLuckyRedPacketActivity with the stored fields, so show must run
 * before that row can be tapped.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveLuckyRedPacketActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.CircleImageView;

/**
 * 收到拼手气红包的界面
 */

public class ReceiveLuckyRedPacketPopupWindow extends PopupWindow implements View.OnClickListener {

    private Context context;
    private View layout;
    private CircleImageView thumbView;
    private TextView nameView, contentView;

    private String headPic;
    private double redAmount;
    private int batchId;
    private int chanelId;
    //红包标题
    private String name;
    private LinearLayout lookLuckyView;
    private int messageType;
    private int isAdvert;

    //开红包的状态
    private int redState;



    @SuppressLint("InflateParams")
    public ReceiveLuckyRedPacketPopupWindow(Context context) {
        super(context, null, 0);
        this.context = context;
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // Height equals the full screen height in pixels. With clipping disabled the window may
        // extend past the normal screen bounds, for example under the status bar.
        setHeight(context.getResources().getDisplayMetrics().heightPixels);
        setFocusable(true);
        setAnimationStyle(0);
        setClippingEnabled(false);
        this.layout = LayoutInflater.from(context).inflate(R.layout.popuwindow_fight_lucky_and_normal_red, null);

        // The content takes focus so that the popup, which is focusable, receives input as soon as
        // it opens.
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        layout.setClickable(true);
        setContentView(this.layout);
        initView();
    }

    private void initView() {
        ImageView deleteView = (ImageView) layout.findViewById(R.id.delete);
        thumbView = (CircleImageView) layout.findViewById(R.id.thumb);
        nameView = (TextView) layout.findViewById(R.id.name);
        lookLuckyView = (LinearLayout) layout.findViewById(R.id.look_every_luck);
        // This row is the only view registered with this class as its listener, so onClick handles
        // taps on it alone.
        lookLuckyView.setOnClickListener(this);
        contentView= (TextView) layout.findViewById(R.id.content);
        deleteView.setOnClickListener(view -> {
            dismiss();
        });

    }

    @Override
    public void onClick(View v) {
        //跳转到别人的抢红包的界面
        dismiss();
        Intent intent = new Intent(context, ReceiveLuckyRedPacketActivity.class);
        // The stored name is sent both as the group name and as the brand content, and
        // activityFlag is always 0 from here.
        intent.putExtra("redPacketGroupName",name);
        intent.putExtra("redPacketAmount",redAmount);
        intent.putExtra("redPacketGroupLogo",headPic);
        intent.putExtra("brandContent",name);
        intent.putExtra("channalId",chanelId);
        intent.putExtra("batchId",batchId);
        intent.putExtra("isAdvert",isAdvert);
        intent.putExtra("activityFlag",0);
        intent.putExtra("messageType",messageType);
        context.startActivity(intent);


    }

    public void show(String headPic, String name, double redAmount, int batchId, int channelId, int messageType, int isAdvert, int redState) {
        this.redAmount = redAmount;
        this.batchId=batchId;
        this.chanelId=channelId;
        this.name=name;
        this.headPic=headPic;
        this.messageType=messageType;
        this.isAdvert=isAdvert;
        this.redState=redState;
        // Shown at 0,0 with no gravity so that it covers the screen. The views are filled after
        // showing and update in place.
        showAtLocation(layout.getRootView(), Gravity.NO_GRAVITY, 0, 0);
        MediaUtil.displayImage(headPic, thumbView);
        nameView.setText(TextFormat.formatNickName(name, 15));

        //如果是拼手气的红包
        if(messageType==9){
            // Visibility is set in both branches because one popup instance may be shown again for
            // a packet of another type.
            lookLuckyView.setVisibility(View.VISIBLE);
        }else {
            lookLuckyView.setVisibility(View.GONE);
        }
        //如果红包已经过期
        if(redState==2){
            // With redState 2, messageType 1 gets red_time_out1 and any other type gets
            // red_time_out. Any redState other than 2 shows come_so_later.
            if(messageType==1){
                contentView.setText(context.getResources().getString(R.string.red_time_out1));
            }else {
                contentView.setText(context.getResources().getString(R.string.red_time_out));

            }
        }else {
            contentView.setText(context.getResources().getString(R.string.come_so_later));
        }

    }
}
