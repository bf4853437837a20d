/*
 * Shows a full-screen popup with a sender's thumbnail and name, and opens the packet when the open
 * button is tapped. show() stores the packet ids and displays the window, and it must run before
 * open() because open() sends the stored redId. Tapping open starts an endlessly repeating spin
 * and sends a request whose callback only parks the JSON in the response field. The spin's repeat
 * listener then checks that field on each turn. On success with data it either pops up the
 * lucky-packet window or dismisses itself and starts the preview activity, and then it stops the
 * spin. The context is cast to both Activity and RootActivity, so it must be a RootActivity.
 */
package com.quatanor.tsz.redpacketgroup.privatemsg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.redpacketgroup.my.ReceiveLuckyRedPacketPopupWindow;
import com.quatanor.tsz.util.MediaUtil;

import extra.view.animation.RotateAnimation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReceiveGoodsRedPopupWindow extends PopupWindow{
    
    private ImageView thumbView;
    private TextView nickNameView;
    
    private View openView;
    private Animation startFightAnimation;
    private int redId;
    private int groupId;
    private long sendUserId;
    /**
     * The request callback in open writes this and the repeat listener reads it; null means no
     * answer yet, and the listener resets it to null after every repeat.
     */
    private JSONObject response;
    private String thumb;
    private Context context;
    
    public ReceiveGoodsRedPopupWindow(Context context){
        super(context, null, 0);
        this.context=context;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The height is the display height in pixels rather than MATCH_PARENT, and clipping is
        // disabled below, so the window is not confined to the screen area.
        setHeight(context.getResources().getDisplayMetrics().heightPixels);
        setFocusable(true);
        setAnimationStyle(0);
        setClippingEnabled(false);
        View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_receive_goods_red, null);
        
        thumbView = view.findViewById(R.id.thumb);
        nickNameView = view.findViewById(R.id.name);
        view.findViewById(R.id.delete).setOnClickListener(v -> {
            this.dismiss();
        });
        openView = view.findViewById(R.id.open);
        // Posted so it runs after the first layout pass, when getHeight and getWidth return real
        // sizes; the click listener is attached here too, so open cannot run before
        // startFightAnimation exists.
        view.post(()->{
            View topBgView = view.findViewById(R.id.red_packet_bg_top);
            
            openView.setOnClickListener(this::open);
            
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) openView.getLayoutParams();
            // Centres the button on the bottom edge of the top background: for a 600 px background
            // and a 200 px button, topMargin is 600 - 100 = 500.
            params.topMargin = topBgView.getHeight() - openView.getHeight()/2;
            openView.setLayoutParams(params);
            
            startFightAnimation = new RotateAnimation(openView.getWidth() / 2, openView.getHeight() / 2, true);
            startFightAnimation.setDuration(300);
            startFightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            // The spin never ends by itself; each 300 ms turn is a chance for the repeat listener
            // to find a response.
            startFightAnimation.setRepeatCount(Animation.INFINITE);
            startFightAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Only checked at a repeat boundary, so the result is handled at the end of
                    // the current turn; while the field is null the spin keeps going.
                    if (response != null) {

                        if (response.optBoolean("success", false)) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                // redState is read from the top-level response, not from data; the
                                // value 2 shows the lucky popup with zero amounts over this one.
                                if(response.optInt("redState")==2){//弹窗
                                    ReceiveLuckyRedPacketPopupWindow receiveLuckyRedPacketPopupWindow = new ReceiveLuckyRedPacketPopupWindow(context);
                                    receiveLuckyRedPacketPopupWindow.show(thumb,nickNameView.getText().toString(),0,0,0,0,1,2);
                                }else{//跳转红包预览页面
                                    dismiss();
                                    double amount = data.optDouble("amount", 0.0);
                                    double sumAmount = data.optDouble("redSumAmount", 0.0);
                                    context.startActivity(new Intent(context, ReceiveGoodsRedPreviewActivity.class)
                                            .putExtra("groupId", groupId)
                                            .putExtra("thumb",thumb)
                                            .putExtra("sumAmount", sumAmount)
                                            .putExtra("sendUserId", sendUserId)
                                            .putExtra("amount", amount)
                                            .putExtra("nickName",nickNameView.getText())
                                            .putExtra("reviewId",redId));
                                }

                            }
                        }
                        // Runs for any non-null response, failures included, so a failed request
                        // stops the spin and lets the user tap again.
                        openView.clearAnimation();
                        openView.setEnabled(true);
                    }
                    response =null;
                }
            });
        });
        setContentView(view);
    }
    
    /**
     * Disables the button first so repeated taps cannot send duplicate requests while the answer
     * is pending.
     */
    final void open(View view) {
        openView.setEnabled(false);
        openView.startAnimation(startFightAnimation);
        Map<String, String> params = new HashMap<>();
        params.put("redId", "" + redId);
        ((RootActivity)context).addRequest(Url.USER_REVIEWRED_LEAD,params,0,(response,requestCode)->{
            this.response = response;
        });
        
    }
    
    /**
     * Stores the ids that open and the preview intent use, then anchors the window to the host
     * activity's decor view.
     */
    public void show (String thumb,String name,int redId,int groupId,long sendUserId) {
        this.redId=redId;
        this.groupId=groupId;
        this.sendUserId=sendUserId;
        this.thumb=thumb;
        MediaUtil.displayImage(thumb,thumbView);
        nickNameView.setText(name);
        // Anchored to the host activity's decor view and shown at 0,0 with the full screen height set
        // in the constructor.
        showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
    }
    
}
