/*
 * Shows a full-screen red packet popup whose centre button sends one claim request when tapped,
 * then waits for the answer by polling. show() stores the ids the requests use and displays the
 * window. A tap is debounced, posts a request through the hosting activity and then calls the
 * listener's open(). Responses land in responsen, and each repeat of the endless rotation
 * animation checks that field. Once it is set, the result fields are parsed, closed() is called on
 * success and the popup fades out. dismiss() only starts that fade, and the window really closes
 * when the fade ends.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.redpacketgroup.my.ShareAwardListActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.CircleImageView;
import extra.view.animation.RotateAnimation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 抢红包PopuWindow
 */
public class RecieveRedChatPopuwindow extends PopupWindow implements RequestQueue.OnResponseListener {
    /**
     * logo缩略图
     */
    private CircleImageView thumbView;
    /**
     * 组名称
     */
    private TextView nameView;
    /**
     * 开红包动画
     */
    public ImageView fightingView;
    /**
     * context
     */
    private Context context;
    /**
     * 根视图
     */
    private View layout;
    /**
     * 开启按钮点击事件回调
     */
    private ReceiveRedPacketOpenListen listen;
    /**
     * 消息类型
     */
    private int messagesType;
    /**
     * 批次id
     */
    private int batchId;
    /**
     * 渠道id
     */
    private int channelId;
    /**
     * 红包id
     */
    private int redId;
    /**
     * 红包组id
     */
    private int groupId;
    /**
     * 活动Id
     */
    private int actvityId;
    /**
     * 消息id
     */
    private int messageId;
    /**
     * 服务器响应数据
     */
    private JSONObject responsen;
    /**
     * 数据类型
     */
    private JSONObject data;
    /**
     * 抢红包和开拼手气红包
     */
    public static final int REDGROUP_ROBBED_REQUST_CODE = 1,
            /**
             * 领取红包
             */
            REDGROUP_LEADRED_REQUST_CODE = 2;

    /**
     * Created only inside the runnable posted in initView, so it is null until the first layout
     * pass. Each of its repeats checks for the server response.
     */
    public Animation startFightAnimation;
    private RelativeLayout fightRedLayout;
    /**
     * Fade-in and fade-out of fightRedLayout. The end of the fade-out is what actually closes the
     * window.
     */
    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * 抢到红包
     */
	private double redAmount;
    /**
     * 手气红包
     */
	private int occupyTime;
    /**
     * Result values parsed from the response and passed to closed(). Any of them that a given
     * response does not refresh keeps the value from the previous one.
     */
    private int isRob;
    private int isAdvert;
    /**
     * Time of the last accepted tap in milliseconds. Rejected taps do not update it.
     */
    private long lastClickTime;

	/**
     * 是否快速点击 防止快速点击两次
     *
     * @return 是否快速
     */
    private boolean isFastDoubleClick() {
        // With taps at 1000 ms and 1300 ms, 300 < 500, so the second tap is rejected and
        // lastClickTime stays 1000. A tap at 1600 ms is 600 ms later and is accepted.
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 无动画初始化
     *
     * @param context 上下文
     */

    public RecieveRedChatPopuwindow(Context context) {
        super(context, null, 0);
        this.context = context;
        // Full width and the screen's pixel height. With clipping disabled, the window may extend
        // past the screen bounds.
        setWidth(WindowManager.LayoutParams.FILL_PARENT);
        setHeight(context.getResources().getDisplayMetrics().heightPixels);
        // Focusable, so the window takes key input such as back. Animation style 0 turns off the
        // window transition; the fading is done by view animations on fightRedLayout.
        setFocusable(true);
        setAnimationStyle(0);
        setClippingEnabled(false);

        // The content view takes focus and is clickable, so it consumes taps on the background.
        layout = LayoutInflater.from(context).inflate(R.layout.popuwindow_fight_red, null);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        layout.setClickable(true);
        setContentView(layout);
        initView();
    }

    private void initView() {
        /**
         *  关闭按钮
         */
        ImageView deleteView = (ImageView) layout.findViewById(R.id.delete);
        thumbView = (CircleImageView) layout.findViewById(R.id.thumb);
        nameView = (TextView) layout.findViewById(R.id.name);
        fightingView = (ImageView) layout.findViewById(R.id.fighting);
        fightRedLayout = (RelativeLayout) layout.findViewById(R.id.fight_red_layout);

        // Posted so it runs after layout, when getHeight() is known. A 200 px tall button gets
        // topMargin -100, which lifts it by half its height. The rotation is also built here
        // because it is made from the measured size.
        fightingView.post(() -> {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fightingView.getLayoutParams();
            params.topMargin = -fightingView.getHeight() / 2;
            fightingView.setLayoutParams(params);
            initAnimation();
        });

        fightingView.setOnClickListener(v -> {
            // Taps within 500 ms of the last accepted one do nothing, and open() is not called
            // either.
            if (isFastDoubleClick()) return;

            /************1、当活动类型为引导活动时：
             * 消息类型为5、6红包时，领取红包；
             */
            if ((messagesType == 5 && actvityId == 12) || messagesType == 6) {
                leadPrivateMsgFromServer();
            }

            /************2、抢红包或领取分享赏:(messagesType == 1)
             * 区分活动类型：actvityId == 12 -> 抢引导页的红包，否则 -> 抢普通红包或领取分享赏；
             * 活动类型为12时，领取引导活动红包；
             ************/
            if (messagesType == 1) {
                if (actvityId == 12)
                    leadPrivateMsgFromServer();
                else
                    getRobRedFromServer();
            }

            /**
             * 抢广告红包：获赠优品
             */
            else if (messagesType == 10) {
                getRobAdvertRedFromServer();
            }


            /**
             * 抢手气红包
             */
            else if (messagesType == 9) {
                getLuckyRedFromServer();
            }


            /**
             * 开普通红包
             */
            else if (messagesType == 8) {
                getNormalRedFromServer();
            }


            /**
             * 抢货评红包(商品余额红包&商品积分红包)
             */
            else if (messagesType == 21) {
                getGoodsRedFromServer();
            }


            // open() fires right after dispatch, before any response arrives. The outcome comes
            // later through closed().
            if (listen != null) listen.open();
        });

        deleteView.setOnClickListener(view -> dismiss());

        showAnimation = new AlphaAnimation(0.0f, 1.0f);
        showAnimation.setDuration(200);
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        hideAnimation.setDuration(200);
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Calls PopupWindow's own dismiss, because the overridden dismiss only starts this
                // fade.
                RecieveRedChatPopuwindow.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }

    @Override
    public void dismiss() {
        // Starts the fade-out only, and the window closes when it ends. Both the close button and
        // the response handler come through here.
        fightRedLayout.startAnimation(hideAnimation);
    }

    /**
     * 抢红包
     *
     * @param headPic     logo图片地址
     * @param groupName   组名字
     * @param messagesTye 消息类型
     * @param batchId     批次id
     * @param channelId   渠道id
     * @param redId       红包id
     * @param groupId     红包组id
     */
    public void show(String headPic, String groupName, int messagesTye, int batchId, int channelId,
                     int redId, int groupId, int actvityId, int messageId) {

        // Sets every field the request methods read for this message, including messageId.
        this.messagesType = messagesTye;
        this.channelId = channelId;
        this.batchId = batchId;
        this.redId = redId;
        this.groupId = groupId;
        this.actvityId = actvityId;
        this.messageId = messageId;

        // The fade-in starts on the content, then the window is placed at the top-left of the root
        // view's window.
        fightRedLayout.startAnimation(showAnimation);
        this.showAtLocation(layout.getRootView(), Gravity.NO_GRAVITY, 0, 0);
        MediaUtil.displayImage(headPic, thumbView);
        nameView.setText(TextFormat.formatNickName(groupName, 15));

        // Type 21 shows the goods hint, swaps the content text for the goods review message and
        // hides hint3.
        if (messagesTye == 21) {
            layout.findViewById(R.id.goods_red_hint).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.content)).setText(R.string.receive_goods_hint2);
            layout.findViewById(R.id.hint3).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 抢红包
     *
     * @param headPic     logo图片地址
     * @param groupName   组名字
     * @param messagesTye 消息类型
     * @param batchId     批次id
     * @param channelId   渠道id
     * @param redId       红包id
     * @param groupId     红包组id
     */
    public void show(String headPic, String groupName, int messagesTye, int batchId, int channelId,
                     int redId, int groupId, int actvityId) {

        // Unlike the nine-argument overload, this does not set messageId. The lucky, normal,
        // advert and goods requests then send whatever messageId held from an earlier show, or 0
        // if there was none.
        this.messagesType = messagesTye;
        this.channelId = channelId;
        this.batchId = batchId;
        this.redId = redId;
        this.groupId = groupId;
        this.actvityId = actvityId;

        fightRedLayout.startAnimation(showAnimation);
        this.showAtLocation(layout.getRootView(), Gravity.NO_GRAVITY, 0, 0);
        MediaUtil.displayImage(headPic, thumbView);
        nameView.setText(TextFormat.formatNickName(groupName, 15));
    }

    /**
     * 收红包
     *
     * @param headPic      logo图片地址
     * @param groupName    组名字
     * @param activityType 活动类型
     * @param redId        红包id
     * @param messagesType 消息类型
     */
    public void show(String headPic, String groupName, int activityType, int redId, int messagesType) {
        // Sets only the activity, red id and message type. No fade-in is started, and the batch,
        // channel, group and message ids keep their earlier values.
        this.actvityId = activityType;
        this.redId = redId;
        this.messagesType = messagesType;
        this.showAtLocation(layout.getRootView(), Gravity.NO_GRAVITY, 0, 0);
        MediaUtil.displayImage(headPic, thumbView);
        nameView.setText(TextFormat.formatNickName(groupName, 15));
    }

    /**
     * Same as the five-argument show. For type 5 it also shows goods_red_hint with the exceptional
     * red packet text, puts content in the content view and hides hint3.
     */
    public void show(String headPic, String groupName, int activityType, int redId, int messagesType, String content) {
        this.actvityId = activityType;
        this.redId = redId;
        this.messagesType = messagesType;
        this.showAtLocation(layout.getRootView(), Gravity.NO_GRAVITY, 0, 0);
        MediaUtil.displayImage(headPic, thumbView);
        nameView.setText(TextFormat.formatNickName(groupName, 15));

        if (messagesType == 5) {
            layout.findViewById(R.id.goods_red_hint).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.goods_red_hint)).setText(R.string.send_you_a_exceptional_red_packet);
            ((TextView) layout.findViewById(R.id.content)).setText(content);
            layout.findViewById(R.id.hint3).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 抢红包后开提示
     */
    public interface ReceiveRedPacketOpenListen {
        /**
         * open() is called right after a tap dispatches. closed() is called with the parsed result
         * once a successful response with data arrives.
         */
        void open();

        void closed(int isRob, double redAmount, int occupyTime, int isAdvert);
    }

	/**
	 * Only one listener is kept, and a later call replaces it. Null turns off both callbacks.
	 */
	public void setReceiveOpenList(ReceiveRedPacketOpenListen listen) {
        this.listen = listen;
    }

    /**
     * 接口的调用
     */
    @Override
    public void onResponse(JSONObject jsonObject, int requestCode) {
        // Both request codes just store the JSON for the animation to pick up. Any other code is
        // ignored.
        switch (requestCode) {
            /**
             * 抢红包
             */
            case REDGROUP_ROBBED_REQUST_CODE:
                responsen = jsonObject;
                break;
            /**
             * 开红包
             */
            case REDGROUP_LEADRED_REQUST_CODE:
                responsen = jsonObject;
                break;

        }
    }

    private void initAnimation() {
        // Repeats every 300 ms without end, so the response is checked at that rate. It is built
        // from half the button's width and height.
        startFightAnimation = new RotateAnimation(fightingView.getWidth() / 2, fightingView.getHeight() / 2, true);
        startFightAnimation.setDuration(300);
        startFightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        startFightAnimation.setRepeatCount(Animation.INFINITE);
        startFightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
                // Null means no response yet, and the button keeps spinning. Any non-null
                // response, even a failed one, stops the spin and closes the popup.
                if (responsen != null) {
                    if (responsen.optBoolean("success")) {
                        data = responsen.optJSONObject("data");
                        if (data != null) {
                            // For activity 12 with types 1 and 5, only isAdvert is read, and the
                            // rob flag, amount and time are zeroed. Other types under activity 12
                            // pass the previous field values to closed().
                            if (actvityId == 12) {
                                if (messagesType == 1 || messagesType == 5) {
									isAdvert = data.optInt("isAdvert");
                                    isRob = 0;
                                    redAmount = 0;
                                    occupyTime = 0;
                                }
                            } else {
								isRob = data.optInt("isRob");
                                redAmount = data.optDouble("redAmount");
                                // isAdvert is read only for types 8 and 9. For other types it
                                // keeps its earlier value.
                                if (messagesType == 8 || messagesType == 9) {
                                    isAdvert = data.optInt("isAdvert");
                                }

                                // occupyTime comes from the server only for types 1 and 10 and is
                                // 0 otherwise. For example, type 9 reports occupyTime 0 together
                                // with the parsed redAmount.
                                if (messagesType == 1 || messagesType == 10) {
									occupyTime = data.optInt("occupyTime");
                                } else {
                                    occupyTime = 0;
                                }
                            }
                            // Reached only when success is true and data is present.
                            if (listen != null) listen.closed(isRob, redAmount, occupyTime, isAdvert);
                        }
                    }
                    fightingView.clearAnimation();
                    dismiss();
                }
                // Cleared on every repeat, so each response is handled once.
                responsen = null;
            }
        });
    }


    //-----------------------------------网络--------------------------------------

    /**
     * 获取手气红包
     */
    private void getLuckyRedFromServer() {
        // Nothing is sent when no user is logged in, so responsen stays null.
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> map = new HashMap<>();
            // Posts with request code 1 through the host, which must be a ReceiveRedChatActivity
            // or the cast throws ClassCastException.
            map.put("userId", TszApplication.getInstance().getLoginModel().id);
            map.put("messageId", messageId + "");
            map.put("batchId", batchId + "");
            map.put("channelId", channelId + "");
            map.put("groupId", groupId + "");
            ((ReceiveRedChatActivity) context).addRequest(Url.FIGHT_LUCKY_RED_PACKET, map, REDGROUP_ROBBED_REQUST_CODE, this);
        }
    }

    /**
     * 打开普通红包
     */
    private void getNormalRedFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("userId", TszApplication.getInstance().getLoginModel().id);
            map.put("messageId", messageId + "");
            map.put("batchId", batchId + "");
            map.put("channelId", channelId + "");
            map.put("groupId", groupId + "");
            ((ReceiveRedChatActivity) context).addRequest(Url.FIGHT_NORMAL_RED_PARCKET, map, REDGROUP_ROBBED_REQUST_CODE, this);
        }
    }

    /**
     * 抢广告（优品）红包
     */
    private void getRobAdvertRedFromServer() {
        // Sent without a login check, reading the user id straight from getLoginModel().
        HashMap<String, String> map = new HashMap<>();
        map.put("userId", TszApplication.getInstance().getLoginModel().id);
        map.put("batchId", batchId + "");
        map.put("channelId", channelId + "");
        map.put("groupId", groupId + "");
        map.put("messageId", messageId + "");
        ((ReceiveRedChatActivity) context).addRequest(Url.ROB_ADVERTRED_REQUEST, map, REDGROUP_ROBBED_REQUST_CODE, this);
    }

    /**
     * 抢普通红包或领取分享赏
     */
    private void getRobRedFromServer() {
        // Sends no messageId. It posts only the user, batch, channel and group ids.
        HashMap<String, String> map = new HashMap<>();
        map.put("userId", TszApplication.getInstance().getLoginModel().id);
        map.put("batchId", batchId + "");
        map.put("channelId", channelId + "");
        map.put("groupId", groupId + "");
        ((ReceiveRedChatActivity) context).addRequest(Url.REDGROUP_ROBBED, map, REDGROUP_ROBBED_REQUST_CODE, this);
    }

    /**
     * 抢分享赏红包
     */
    private void receiveRobRedFromServer() {
        HashMap<String, String> map = new HashMap<>();
        map.put("userId", TszApplication.getInstance().getLoginModel().id);
        map.put("redId", redId + "");
        map.put("groupId", groupId + "");
        // Activity 10 is posted through ShareAwardListActivity and any other through
        // ReceiveRedChatActivity, so the context must be that type. The answer arrives under
        // request code 2.
        if (actvityId == 10) {
            ((ShareAwardListActivity) context).addRequest(Url.REDGROUP_LEADRED, map, REDGROUP_LEADRED_REQUST_CODE, this);
        } else {
            ((ReceiveRedChatActivity) context).addRequest(Url.REDGROUP_LEADRED, map, REDGROUP_LEADRED_REQUST_CODE, this);
        }
    }

    /**
     * 获取货评红包(积分&余额)
     */
    private void getGoodsRedFromServer() {
        // Sends no userId and uses request code 0 with its own callback. This bypasses onResponse
        // and puts the response straight into responsen for the animation to read.
        Map<String, String> map = new HashMap<>();
        map.put("batchId", batchId + "");
        map.put("channelId", channelId + "");
        map.put("groupId", groupId + "");
        map.put("messageId", messageId + "");
        ((RootActivity) context).addRequest(Url.ROB_REVIEWRED, map, 0, (response, requestCode) -> responsen = response);
    }

    /**
     * 收取引导页红包
     */
    private void leadPrivateMsgFromServer() {
        // Sends only redId and the message type. The host must be a ChatActivity, and the answer
        // arrives under request code 1.
        HashMap<String, String> map = new HashMap<>();
        map.put("redId", redId + "");
        map.put("msgType", messagesType + "");
        ((ChatActivity) context).addRequest(Url.LEAD_PRAVITE_RED_PACKET, map, REDGROUP_ROBBED_REQUST_CODE, this);
    }
}
