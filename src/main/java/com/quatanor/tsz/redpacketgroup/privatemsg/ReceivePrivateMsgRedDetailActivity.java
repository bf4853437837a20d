/*
 * Shows a countdown screen for a red packet and then hands off to the normal receive activity.
 * checkIntent reads the extras and sets a default countdown of 5. If the user is logged in,
 * getDataFromServer asks for the packet detail. onResponse binds the model, replaces the countdown
 * with the model's adTime when a model exists, and starts a one-second Timer whose task ticks on
 * the UI thread. When the count drops below 1, the button text changes and the next_disable view
 * is hidden. The next button finishes this screen and opens ReceiveNormalRedPacketActivity,
 * passing either the private message model or the group message model. onDestroy cancels the
 * timer.
 */
package com.quatanor.tsz.redpacketgroup.privatemsg;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity;
import com.quatanor.tsz.model.GroupMessageModel;
import com.quatanor.tsz.model.PrivateMsgModel;
import com.quatanor.tsz.model.RedPacketDetailModel;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveNormalRedPacketActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * 领取倒计时红包页面
 */

public class ReceivePrivateMsgRedDetailActivity extends AbstractRedPacketDetailActivity {

    /**
     * Extra keys read by checkIntent; callers must put values under these exact names.
     */
    public static final String PARAM_RED_PACKET_RED_ID_INT ="redId";
    public static final String PARAM_RED_PACKET_PERSONAL_NAME = "personalName";
    public static final String PARAM_RED_PACKET_IS_ADVERT_INT = "isAdvert";
    public static final String PARAM_PRIVATE_RED_MODEL = "privateMsgModel";
    public static final String PARAM_RED_PACKET_GROUP_LOGO_STRING = "logoUrl";
    public static final String PARAM_AMOUT_DOUBLE = "amount";
    public static final String PARAM_GROUP_MESSAGE_MODEL = "groupMessageModel";
    public static final String PARAM_RED_GROUP_OCCUPY_TIME_INT = "occupyTime";

    TextView nextView;

    private int redId;
    private String name;
    /**
     * Starts at 5 in checkIntent, is replaced by the server model's value in onResponse, and is
     * decremented by the timer task.
     */
    int adTime;
    private int isAdvert;
    private PrivateMsgModel msgModel;
    private double amount;
    private String logoUrl;
    private GroupMessageModel groupMessageModel;
    private int occupyTime;

    @Override
    public boolean checkIntent(@Nullable Intent intent) {
        redId = intent.getIntExtra(PARAM_RED_PACKET_RED_ID_INT,0);
        name = intent.getStringExtra(PARAM_RED_PACKET_PERSONAL_NAME);
        msgModel = (PrivateMsgModel) intent.getSerializableExtra(PARAM_PRIVATE_RED_MODEL);
        groupMessageModel = (GroupMessageModel) intent.getSerializableExtra(PARAM_GROUP_MESSAGE_MODEL);
        occupyTime = intent.getIntExtra(PARAM_RED_GROUP_OCCUPY_TIME_INT, 0);

        // Missing extras fall back to redId 0, isAdvert 1 and amount 0.
        isAdvert = intent.getIntExtra(PARAM_RED_PACKET_IS_ADVERT_INT,1);
        amount = intent.getDoubleExtra(PARAM_AMOUT_DOUBLE, 0);
        adTime = 5;
        logoUrl = intent.getStringExtra(PARAM_RED_PACKET_GROUP_LOGO_STRING);
        return true;
    }

    @Nullable
    @Override
    public View onCreateContentLayout() {
        View contentView = View.inflate(this, R.layout.preview_red_packet_countdown_layout,null);
        nextView = contentView.findViewById(R.id.next);
        RelativeLayout.LayoutParams nextViewParams = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        int width = getResources().getDisplayMetrics().widthPixels;
        // Scales against a 1080 px reference width: on a 720 px screen the factor is 0.667 and the
        // button is 333 px wide; on 1440 px it is 666 px.
        double scaleWeight = width / 1080.0;
        nextViewParams.width = (int) (500 * scaleWeight);
        nextView.setLayoutParams(nextViewParams);
        nextView.setText(getResources().getString(R.string.click_get_red, adTime));
        nextView.setOnClickListener(v -> {
            // With no group message the logo and brand text come from the private message model;
            // otherwise the group logo and name are used and the group model is passed on.
            // msgModel.msgType is read in both branches, when msgModel is present.
            if (null == groupMessageModel) {
                Intent intent = new Intent(this, ReceiveNormalRedPacketActivity.class);
                intent.putExtra("redPacketGroupName", name);
                intent.putExtra("redPacketAmount", amount);
                // In this branch msgModel is read without a null check, so a private message model
                // is required whenever no group model was passed.
                intent.putExtra("redPacketGroupLogo", msgModel.thumb);
                intent.putExtra("brandContent", msgModel.content);
                intent.putExtra("activityId", 12);
                intent.putExtra("isAdvert",isAdvert);
                intent.putExtra("messageType",msgModel.msgType);
                intent.putExtra("privateMsgRedModel",msgModel);
                intent.putExtra("batchId",redId);
                // Finishing first removes this screen from the back stack, so the receive screen
                // replaces it.
                finish();
                startActivity(intent);
            }else{
                Intent intent = new Intent(this, ReceiveNormalRedPacketActivity.class);
                intent.putExtra("redPacketGroupName", name);
                intent.putExtra("redPacketAmount", amount);
                intent.putExtra("redPacketGroupLogo", logoUrl);
                // The group branch uses the packet name for the brand text.
                intent.putExtra("brandContent", name);
                intent.putExtra("activityId", 12);
                intent.putExtra("isAdvert",isAdvert);
                if (null != msgModel) {
                    intent.putExtra("messageType",msgModel.msgType);
                }
                intent.putExtra("groupMsgRedModel",groupMessageModel);
                intent.putExtra("batchId",redId);
                finish();
                startActivity(intent);
            }
        });
        return contentView;
    }

    @Override
    protected void getDataFromServer() {
        // When the user is not logged in, no request is sent, so onResponse never runs and the
        // countdown never starts.
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> params = new HashMap<>();
            params.put("redId", "" + redId);
            addRequest(Url.PRIVATE_RED_PACKET_DETAIL, params, getGET_RED_PACKET_DETAIL_REQUEST_CODE());
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consuming the back key on key up keeps the user on this screen during the countdown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    private Timer timer;

    /**
     * Runs on the timer's thread and posts to the UI thread to touch views. Starting at 3, the
     * ticks show 2, then 1, then 0, which switches the text and hides next_disable. Later ticks go
     * to -1, -2 and so on and repeat the same overwrite.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(() -> {
                adTime--;
                nextView.setText(getResources().getString(R.string.click_get_red, adTime));
                if (adTime < 1) {
                    nextView.setText(R.string.look_red_packet);
                    findViewById(R.id.next_disable).setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * The timer is started on failure as well; the countdown then uses any model set earlier, or
     * otherwise keeps the current adTime.
     */
    @Override
    public void onResponse(@NotNull JSONObject response, int requestCode) {
        if (requestCode == getGET_RED_PACKET_DETAIL_REQUEST_CODE()) {
            if (response.optBoolean("success", false)) {
                JSONObject json = response.optJSONObject("data");
                setModel(new RedPacketDetailModel(true, json));
                bindData();
                getProgress().loadingSuccess();
            } else {
                getProgress().loadingFailed();
            }
            RedPacketDetailModel model = getModel();
            if (null != model) {
                adTime = model.getAdTime();
            }
            nextView.setText(getResources().getString(R.string.click_get_red, adTime));
            timer = new Timer();
            // The first tick comes after 1 s, then one every second. task is a single instance and
            // a TimerTask can be scheduled only once, so this path expects a single detail
            // response.
            timer.schedule(task, 1000, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is null if no response arrived; cancelling it stops ticks from touching views
        // after destroy.
        if (null != timer) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
