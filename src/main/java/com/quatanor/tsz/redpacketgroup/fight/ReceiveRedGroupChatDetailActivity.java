/*
 * Shows a red packet preview with a countdown button and, once the button is tapped, closes itself
 * and forwards the packet's data to the screen that handles its message type. checkIntent copies
 * the launch extras into fields before the parent class runs its own check. When the parent's
 * detail request answers, onResponse takes the countdown length from the loaded detail model. It
 * then starts a one-second timer that lowers adTime on the UI thread. The click handler built in
 * onCreateContentLayout reads those same fields, and share-award launches (activityFlagId 2) take
 * their data from shareAwardListModel instead of the group message model.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.redpacket.detail.AbstractReceiveRedPacketDetailActivity;
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity;
import com.quatanor.tsz.model.GroupMessageModel;
import com.quatanor.tsz.model.PrivateMsgModel;
import com.quatanor.tsz.model.RedPacketDetailModel;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.model.ShareAwardListModel;
import com.quatanor.tsz.redpacketgroup.my.ReceiveShareAwardActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ShareGoodsRedActivity;
import com.quatanor.tsz.util.TextFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * 这个类抢红包和接收红包的处理
 *
 */

public class ReceiveRedGroupChatDetailActivity extends AbstractRedPacketDetailActivity {
    /**
     * Intent extra keys that callers use to launch this screen; some, such as the group model and
     * occupy time keys, are only used on the intents this class starts.
     */
    public static final String PARAM_SHARE_MODEL_SERIALIZABLE = "shareAwardModel";
    public static final String PARAM_REDPACKET_MODEL_SERIALIZABLE = "groupMessageModelSerializable";
    public static final String PARAM_MODEL_SERIALIZABLE = "modelSerializable";
    public static final String PARAM_RED_GROUP_MODEL = "redpacketGroupModel";
    public static final String PARAM_RED_GROUP_OCCUPY_TIME_INT = "occupyTime";
    public static final String PARAM_AMOUT_DOUBLE = "amout";
    public static final String PARAM_ACTIVITY_FLAG_ID_INT = "shareAwardActivityId";
    public static final String PARAM_RED_SUM_AMOUNT = "redSumAmount";
    public static final String PARAM_RED_PACKET_IS_ADVERT_INT = "isAdvert";
    public static final String PARAM_PRIVATE_RED_MODEL = "privateMsgModel";
    public static final String PARAM_RED_PACKET_RED_ID_INT = "redId";
    public static final String PARAM_ID_INT = "_id";
    /**
     * Key for the receiver's personal name; it is private, so only this class reads it.
     */
    private static final String PARAM_RED_GROUP_NAME_STRING = "personalName";
    /**
     * Countdown button; it is assigned in onCreateContentLayout and later rewritten by onResponse
     * and the timer task.
     */
    TextView nextView;
    /**
     * Seconds left before the packet can be opened; it is 5 from checkIntent until the detail
     * response supplies the model's value, then each timer tick lowers it by one.
     */
    int adTime;
    /**
     * Group message being previewed; its message type picks the label and the click target. When
     * it is null, the click depends on activityFlagId alone.
     */
    private GroupMessageModel model;

    private RedPacketGroupModel redPacketGroupModel;
    private int occupyTime;
    private double amout;
    /**
     * When this equals 2, the screen was opened for a share award, and the click goes to the
     * share-award flow using shareAwardListModel.
     */
    private int activityFlagId;
    private ShareAwardListModel shareAwardListModel;
    /**
     * Defaults to 1 when the extra is missing; it is forwarded only to the lucky and normal packet
     * screens.
     */
    private int isAdvert;
    private PrivateMsgModel privateMsgModel;
    private String personlName;
    /**
     * Record id from the launching screen, passed on only for message type 21.
     */
    private int iD;

    private static final int ROB_AND_RECEIVE_RED_REQUST_CODE = 1;

    private Timer timer;

    @Override
    public boolean checkIntent(Intent intent) {
        // Every extra is copied before the call to super.checkIntent, whose result is returned.
        // Absent serializable extras leave the matching models null, and absent numbers take the
        // defaults given here.
        model = (GroupMessageModel) intent.getSerializableExtra(PARAM_MODEL_SERIALIZABLE);
        redPacketGroupModel = (RedPacketGroupModel) intent.getSerializableExtra(PARAM_REDPACKET_MODEL_SERIALIZABLE);
        occupyTime = intent.getIntExtra(PARAM_RED_GROUP_OCCUPY_TIME_INT, 0);
        amout = intent.getDoubleExtra(PARAM_AMOUT_DOUBLE, 0);
        // Fallback countdown, used until the detail response supplies its own adTime.
        adTime = 5;
        activityFlagId = intent.getIntExtra(PARAM_ACTIVITY_FLAG_ID_INT, 0);
        shareAwardListModel = (ShareAwardListModel) intent.getSerializableExtra(PARAM_SHARE_MODEL_SERIALIZABLE);
        isAdvert = intent.getIntExtra(PARAM_RED_PACKET_IS_ADVERT_INT, 1);
        privateMsgModel = (PrivateMsgModel) intent.getSerializableExtra(PARAM_PRIVATE_RED_MODEL);
        personlName = intent.getStringExtra(PARAM_RED_GROUP_NAME_STRING);//个人接收名字
        iD = intent.getIntExtra(PARAM_ID_INT, 0);
        return super.checkIntent(intent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // For the back key this returns true without calling super, so releasing back is consumed
        // here; other keys go to the parent.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onResponse(@NotNull JSONObject response, int requestCode) {
        super.onResponse(response, requestCode);
        // Only the parent's detail request starts the countdown; other request codes only reach
        // super.
        if (requestCode == getGET_RED_PACKET_DETAIL_REQUEST_CODE()) {
            RedPacketDetailModel model = getModel();
            // If the detail model is null, the 5-second default from checkIntent is kept.
            if (model != null) {
                adTime = model.getAdTime();
            }
            nextView.setText(getResources().getString(R.string.click_get_red, adTime));
            // The first tick runs one second after scheduling, then one runs every second. For
            // example, with adTime 3 the label shows 3, then 2, then 1, then 0, and on that tick
            // it switches to the open-packet text.
            timer = new Timer();
            timer.schedule(task, 1000, 1000);
        }
    }

    /**
     * This runs on the Timer's own thread, so the count and view changes are posted to the UI
     * thread.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(() -> {
                adTime--;
                nextView.setText(getResources().getString(R.string.click_get_red, adTime));
                // Once the count drops below 1, the label changes to the open-packet text and the
                // next_disable view is hidden.
                if (adTime < 1) {
                    nextView.setText(R.string.look_red_packet);
                    findViewById(R.id.next_disable).setVisibility(View.GONE);
                    timer.cancel();
                }
            });
        }
    };

    @Nullable
    @Override
    public View onCreateContentLayout() {
        View layout = View.inflate(this, R.layout.preview_red_packet_countdown_layout, null);
        nextView = (TextView) layout.findViewById(R.id.next);
        RelativeLayout.LayoutParams nextViewParams = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        // Width is scaled from a 1080-pixel design width to 500 of those units; on a 720-pixel
        // screen this is 720 / 1080.0 * 500 = 333 pixels after truncation.
        nextViewParams.width = (int) (getResources().getDisplayMetrics().widthPixels / 1080.0 * 500);
        nextView.setLayoutParams(nextViewParams);
        // Shows the count from checkIntent, normally 5, until the detail response arrives.
        nextView.setText(getResources().getString(R.string.click_get_red, adTime));
        // The back view is hidden and onKeyUp swallows the back key, so the preview offers no back
        // exit on screen or by key.
        findViewById(R.id.back).setVisibility(View.GONE);
        // Message type 1 gets the red-bomb label in place of the countdown text.
        if (model != null && model.getMessageType() == 1) {
            nextView.setText(getString(R.string.receive_red_bomb));
        }
        // Each branch calls finish before starting the next screen, so this preview does not stay
        // on the back stack.
        nextView.setOnClickListener((v) -> {
            if (model != null) {
                // Types 1 and 10 go to ShareRedBombActivity. Every branch here reads
                // redPacketGroupModel without a null check, so that model must be supplied along
                // with the message model.
                if (model.getMessageType() == 1 || model.getMessageType() == 10) {
                    Intent intent = new Intent(this, ShareRedBombActivity.class);
                    intent.putExtra(PARAM_RED_GROUP_MODEL, redPacketGroupModel);
                    intent.putExtra(PARAM_RED_GROUP_OCCUPY_TIME_INT, occupyTime);
                    intent.putExtra(AbstractReceiveRedPacketDetailActivity.Companion.getPARAM_RED_PACKET_GROUP_NAME_STRING(), redPacketGroupModel.getBrandContent());
                    // The display name is the brand content, shortened by
                    // TextFormat.formatNickName with limit 15 and placed into the group-name
                    // string resource.
                    intent.putExtra(AbstractReceiveRedPacketDetailActivity.Companion.getPARAM_BRAND_CONTENT_STRING(), getString(R.string._red_packet_group_name, TextFormat.formatNickName(redPacketGroupModel.getBrandContent(), 15)));
                    intent.putExtra(AbstractReceiveRedPacketDetailActivity.Companion.getPARAM_RED_PACKET_AMOUNT_DOUBLE(), amout);
                    intent.putExtra(PARAM_RED_SUM_AMOUNT, getRedSumAmount());
                    intent.putExtra(AbstractReceiveRedPacketDetailActivity.Companion.getPARAM_RED_PACKET_GROUP_LOGO_STRING(), redPacketGroupModel.getLogoURl());
                    intent.putExtra("model", model);
                    finish();
                    startActivity(intent);
                    // The next screen slides in from the bottom while this one leaves without
                    // animation.
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_animation);
                } else if (model.getMessageType() == 4) {
                    // The rob-and-receive request is sent only for a logged-in user, and its
                    // response is ignored; the share-award screen opens either way.
                    if (TszApplication.getInstance().isLogin()) {
                        Map<String, String> param = new HashMap<>();
                        param.put("userId", TszApplication.getInstance().getLoginModel().id);
                        param.put("groupId", model.getId() + "");
                        param.put("batchId", model.getBatchId() + "");
                        param.put("channelId", model.getChannelId() + "");
                        addRequest(Url.ROB_AND_RECEIVE_RED_REQUST, param, ROB_AND_RECEIVE_RED_REQUST_CODE, (response, requestCode) -> {
                        });
                    }
                    Intent intent = new Intent(this, ReceiveShareAwardActivity.class);
                    intent.putExtra(AbstractReceiveRedPacketDetailActivity.Companion.getPARAM_RED_PACKET_GROUP_NAME_STRING(), redPacketGroupModel.getBrandContent());
                    intent.putExtra(AbstractReceiveRedPacketDetailActivity.Companion.getPARAM_BRAND_CONTENT_STRING(), getString(R.string._red_packet_group_name, TextFormat.formatNickName(redPacketGroupModel.getBrandContent(), 15)));
                    intent.putExtra(AbstractReceiveRedPacketDetailActivity.Companion.getPARAM_RED_PACKET_AMOUNT_DOUBLE(), amout);
                    intent.putExtra(AbstractReceiveRedPacketDetailActivity.Companion.getPARAM_RED_PACKET_GROUP_LOGO_STRING(), redPacketGroupModel.getLogoURl());
                    finish();
                    startActivity(intent);
                } else if (model.getMessageType() == 9) {
                    // Lucky (type 9) and normal (type 8) packets use plain string keys; only the
                    // normal screen also gets the whole message model.
                    Intent intent = new Intent(this, ReceiveLuckyRedPacketActivity.class);
                    intent.putExtra("redPacketGroupName", redPacketGroupModel.getBrandContent());
                    intent.putExtra("redPacketAmount", amout);
                    intent.putExtra("redPacketGroupLogo", redPacketGroupModel.getLogoURl());
                    intent.putExtra("brandContent", redPacketGroupModel.getBrandContent());
                    intent.putExtra("channalId", model.getChannelId());
                    intent.putExtra("batchId", model.getBatchId());
                    intent.putExtra("messageType", model.getMessageType());
                    intent.putExtra("isAdvert", isAdvert);
                    finish();
                    startActivity(intent);
                } else if (model.getMessageType() == 8) {
                    Intent intent = new Intent(this, ReceiveNormalRedPacketActivity.class);
                    intent.putExtra("redPacketGroupName", redPacketGroupModel.getBrandContent());
                    intent.putExtra("redPacketAmount", amout);
                    intent.putExtra("redPacketGroupLogo", redPacketGroupModel.getLogoURl());
                    intent.putExtra("brandContent", redPacketGroupModel.getBrandContent());
                    intent.putExtra("channalId", model.getChannelId());
                    intent.putExtra("batchId", model.getBatchId());
                    intent.putExtra("isAdvert", isAdvert);
                    intent.putExtra("groupMsgRedModel", model);
                    intent.putExtra("messageType", model.getMessageType());
                    finish();
                    startActivity(intent);
                } else if (model.getMessageType() == 21) {
                    // Type 21 sends the brand content under both the brand and group-name keys,
                    // and the amount under both sumAmount and the amount key, with door set to 1.
                    Intent intent = new Intent(this, ShareGoodsRedActivity.class);
                    intent.putExtra(ShareGoodsRedActivity.Companion.getPARAM_BRAND_CONTENT_STRING(), redPacketGroupModel.getBrandContent());
                    intent.putExtra(ShareGoodsRedActivity.Companion.getPARAM_RED_PACKET_GROUP_NAME_STRING(), redPacketGroupModel.getBrandContent());
                    intent.putExtra("groupId", model.getGroupId());
                    intent.putExtra("tranId", model.getBatchId());
                    intent.putExtra("channelId", model.getChannelId());
                    intent.putExtra("sumAmount", amout);
                    intent.putExtra("sendUserId", redPacketGroupModel.getUserId());
                    intent.putExtra(ShareGoodsRedActivity.Companion.getPARAM_RED_PACKET_AMOUNT_DOUBLE(), amout);
                    intent.putExtra("door", 1);
                    intent.putExtra("id", iD);//前面传进来
                    intent.putExtra(ShareGoodsRedActivity.Companion.getPARAM_RED_PACKET_GROUP_LOGO_STRING(), redPacketGroupModel.getLogoURl());
                    finish();
                    startActivity(intent);
                }
            }
            // This check is separate from the message-type branches, so a share-award launch works
            // with model null; shareAwardListModel must then be present, since it is read without
            // a check.
            if (activityFlagId == 2) {
                if (TszApplication.getInstance().isLogin()) {
                    Map<String, String> param = new HashMap<>();
                    param.put("userId", TszApplication.getInstance().getLoginModel().id);
                    param.put("groupId", shareAwardListModel.redId + "");
                    param.put("batchId", shareAwardListModel.batchId + "");
                    param.put("channelId", shareAwardListModel.channelId + "");
                    addRequest(Url.ROB_AND_RECEIVE_RED_REQUST, param, ROB_AND_RECEIVE_RED_REQUST_CODE, (response, requestCode) -> {
                    });
                }
                Intent intent = new Intent(this, ReceiveShareAwardActivity.class);
                // Share awards take brand, name and amount as above, but use shareAwardListModel's
                // headPic as the logo.
                intent.putExtra(AbstractReceiveRedPacketDetailActivity.Companion.getPARAM_RED_PACKET_GROUP_NAME_STRING(), shareAwardListModel.brandContent);
                intent.putExtra(AbstractReceiveRedPacketDetailActivity.Companion.getPARAM_BRAND_CONTENT_STRING(), getString(R.string._red_packet_group_name, TextFormat.formatNickName(shareAwardListModel.brandContent, 15)));
                intent.putExtra(AbstractReceiveRedPacketDetailActivity.Companion.getPARAM_RED_PACKET_AMOUNT_DOUBLE(), amout);
                intent.putExtra(AbstractReceiveRedPacketDetailActivity.Companion.getPARAM_RED_PACKET_GROUP_LOGO_STRING(), shareAwardListModel.headPic);
                finish();
                startActivity(intent);
            }
        });
        return layout;
    }

}
