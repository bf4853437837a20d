/*
 * Shows a red-packet screen whose reward is unlocked by sharing a link before a countdown ends.
 * checkIntent caches the message, the packet group model, the amounts and the countdown length
 * from the Intent. onCreateContentLayout then inflates the views, and initView starts a Timer that
 * ticks once a second. Tapping the send button opens a platform picker; each choice fetches a
 * share link through getShareUrl and hands it to the WeChat, Weibo or QQ helper, whose success
 * callback sets isShareSuccess. The next tick sees that flag, stops the timer and reports the grab
 * to the server, and back navigation reads the same flag and countdown.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.database.ChatRecordDBHelper;
import com.quatanor.tsz.home.redpacket.detail.AbstractReceiveRedPacketDetailActivity;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.GroupMessageModel;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.model.ShareModel;
import com.quatanor.tsz.my.wallet.NewInviteFriendsPopupWindow;
import com.quatanor.tsz.qqapi.QQShareHelper;
import com.quatanor.tsz.view.TszProgressPopupWindow;
import com.quatanor.tsz.weiboapi.WeiboShareHelper;
import com.quatanor.tsz.wxapi.WXShareHelper;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Acts as its own click listener; onClick sends the send button to the share picker.
 */
public class ShareRedBombActivity extends AbstractReceiveRedPacketDetailActivity implements View.OnClickListener {
    /**
     * Intent extra key under which the caller passes the GroupMessageModel that checkIntent reads.
     */
    public static final String PARAM_MODEL_SERIALIZABLE = "model";
    TextView canShare;
    TextView shareHintView;
    /**
     * Set only by the share-result callbacks on success. The timer tick reads it to fire the
     * server callback, and onBackButtonClicked reads it to skip the exit prompt.
     */
    boolean isShareSuccess;
    /**
     * Seconds left to share, taken from the "occupyTime" extra; each timer tick shows it and then
     * decrements it.
     */
    int occupyTime;
    /**
     * Total amount sent as "amount" when requesting the share link; it is 0 when the extra is
     * missing.
     */
    private double redSumAmount;
    Timer timer;
    TextView sendRedView;
    TextView shareToFriendView;
    private NewInviteFriendsPopupWindow shareAppPopupWindow;
    GroupMessageModel model;
    private ChatRecordDBHelper chatRecordDBHelper;
    /**
     * Amount written into the local chat record once the server confirms the grab.
     */
    private double amout;
    /**
     * Filled by getShareUrl before any picker handler runs; its shareUrl gets tracking query
     * parameters appended there.
     */
    ShareModel shareModel;
    private TszProgressPopupWindow progressPopupWindow;
    /**
     * Supplies the brand name for the link request and the packet owner's user id for the link's
     * query string.
     */
    private RedPacketGroupModel redpacketModel;
    /**
     * Exit-confirmation dialog, built on the first back press while time remains and reused
     * afterwards.
     */
    private LollipopDialog shareHintDialog;

    /**
     * Request code passed with both grab-callback requests.
     */
    private static final int ROB_RECEIVE_CALL_BACK_REQUST_CODE = 2;

    @Nullable
    @Override
    public View onCreateContentLayout() {
        // initView runs only after canShare, shareHintView, sendRedView and shareToFriendView are
        // assigned, because the timer task it starts touches all four.
        View view = View.inflate(this, R.layout.activity_share_red_bomb, null);
        canShare = (TextView) view.findViewById(R.id.can_share);
        // Looked up on the activity window rather than on the inflated view, so the id must
        // already exist in the base layout.
        shareHintView= (TextView) findViewById(R.id.share_hint);
        shareHintView.setVisibility(View.VISIBLE);
      sendRedView = (TextView) view.findViewById(R.id.send_red);
        // Formatted with 30 at first; the first tick, one second later, replaces this with the
        // real occupyTime.
        sendRedView.setText(getResources().getString(R.string.share_to_get_red, 30));
        shareToFriendView = (TextView) view.findViewById(R.id.share_to_you_friend);
        // Database helper keyed by the logged-in user's id, so a login model must exist at this
        // point.
        chatRecordDBHelper = new ChatRecordDBHelper(ShareRedBombActivity.this, TszApplication.getInstance().getLoginModel().id);
        initView(view);
        TextView mTitle = (TextView) findViewById(R.id.brand_content);
        mTitle.setText(getString(R.string.send_a_red));
        // Starts unshared; only the share callbacks in showSharePopupWindiow set it to true.
        isShareSuccess = false;
        return view;
    }

    @Override
    public boolean checkIntent(@Nullable Intent intent) {
        // When logged out, starts LoginActivity flagged as a re-login; the extras below are read
        // either way.
        if (!TszApplication.getInstance().isLogin()) {
            startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
        }
        if (null != intent) {
            model = (GroupMessageModel) intent.getSerializableExtra(PARAM_MODEL_SERIALIZABLE);
            redpacketModel = (RedPacketGroupModel) intent.getSerializableExtra("redpacketGroupModel");
            // The amount key comes from the base class companion; every numeric extra here
            // defaults to 0 when absent.
            amout = intent.getDoubleExtra(AbstractReceiveRedPacketDetailActivity.Companion.getPARAM_RED_PACKET_AMOUNT_DOUBLE(), 0);
            // With no "occupyTime" extra the count is 0, so the first tick goes straight to the
            // timeout branch unless a share already succeeded.
            occupyTime = intent.getIntExtra("occupyTime",0);
            redSumAmount = intent.getDoubleExtra("redSumAmount",0);

        }
        // The return value comes from the base implementation; this override only caches the
        // extras first.
        return super.checkIntent(intent);
    }

    private void initView(View view) {

            // Default hint; the timer later replaces it with either the timeout text or the
            // success text.
            shareHintView.setText(getResources().getString(R.string.share_hint));

        // Counts down once a second; on time-out the share button is disabled, on success the reward callback is sent
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                // java.util.Timer runs tasks on its own background thread, so every view change
                // and the occupyTime update are posted to the UI thread.
                runOnUiThread(() -> {
                    // Shows the value before the decrement, so occupyTime 3 displays 3, 2, 1, 0 on
                    // successive ticks.
                    sendRedView.setText(getResources().getString(R.string.share_to_get_red, occupyTime));
                    // Zero is the deadline tick. If the share succeeded just as the count reached
                    // zero, nothing is done on this tick. The count then drops to -1, and the next
                    // tick takes the success branch and sends the callback.
                    if (occupyTime==0){
                        if (!isShareSuccess){
                            // Cancelling stops future ticks, but the decrement at the end of this
                            // runnable still runs once, leaving the count at -1.
                            timer.cancel();
                            canShare.setTextColor(getResources().getColor(R.color.color_grey));
                            shareToFriendView.setTextColor(getResources().getColor(R.color.color_grey));
                            shareHintView.setText(getResources().getString(R.string.shame_to_share));
                            shareHintView.setTextSize(16);
                            shareHintView.setTextColor(getResources().getColor(R.color.color_main));
                            sendRedView.setText(getResources().getString(R.string.share_time_out));
                            // A disabled send button can no longer open the share picker.
                            sendRedView.setEnabled(false);
                            sendRedView.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_gray_background));
                        }

                    } else if (isShareSuccess){
                        // Cancelling first means the server callback is sent from only this one
                        // tick.
                        timer.cancel();
                        // Message types 1 and 10 choose different callback endpoints. For any
                        // other type no request is sent, but the success text still shows.
                        if (model.getMessageType() == 1) {
                            getRobRedFromServerCallBack();
                        } else if (model.getMessageType() == 10) {
                            getNewRobRedCallBackFromServer();
                        }
                        shareHintView.setVisibility(View.VISIBLE);
                        sendRedView.setText(getResources().getString(R.string.send_packet));
                        shareHintView.setText(getResources().getString(R.string.in_your_count));
                    }
                    occupyTime--;
                });

            }
        };
        // The first run comes one second after scheduling and then every second after that;
        // onDestroy cancels the timer.
        timer = new Timer();
        timer.schedule(task, 1000, 1000);
        // onClick routes this button to showSharePopupWindiow.
        sendRedView.setOnClickListener(this);
        LinearLayout wxTimeLineView = (LinearLayout) view.findViewById(R.id.wx_timeline);
        wxTimeLineView.setOnClickListener(this);
        LinearLayout wxSessionView = (LinearLayout) view.findViewById(R.id.wx_session);
        wxSessionView.setOnClickListener(this);
        LinearLayout qq = (LinearLayout) view.findViewById(R.id.qq);
        qq.setOnClickListener(this);
        LinearLayout qqZone = (LinearLayout) view.findViewById(R.id.qq_zone);
        qqZone.setOnClickListener(this);
        LinearLayout weibo = (LinearLayout) view.findViewById(R.id.weibo);
        weibo.setOnClickListener(this);
    }

    /**
     * Builds the picker once and reuses it on later taps. Each selection asks getShareUrl for a
     * link tagged with a platform code, and the share only starts when its Handler is messaged.
     */
    private void showSharePopupWindiow() {
        if (shareAppPopupWindow == null) {
            shareAppPopupWindow = new NewInviteFriendsPopupWindow(ShareRedBombActivity.this,
                    new NewInviteFriendsPopupWindow.OnSelectedListener() {
                        @Override
                        public void onSelected(int selectId) {
                            // Picker ids map to platform codes: 1 to 4 for the WeChat timeline, 2
                            // to 3 for a WeChat session, 3 to 1 for Weibo, 4 to 6 for QQ and 5 to
                            // 7 for QZone. The same code goes into the link's shareType parameter.
                            switch (selectId) {
                                case 1: {
                                    getShareUrl(4, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            // The handler runs only after getShareUrl has filled
                                            // shareModel, so the model is never read here before a
                                            // successful fetch.
                                            WXShareHelper.getInstance().sendToWX(shareModel.shareUrl, shareModel.title, shareModel.content, SendMessageToWX.Req.WXSceneTimeline, shareModel.thumb, resp -> {
                                                // Only ERR_OK marks the share as done, and the next
                                                // timer tick acts on it. Cancel and failure only
                                                // show a toast and leave the countdown running.
                                                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                                                    isShareSuccess = true;
                                                    Toast.makeText(ShareRedBombActivity.this, R.string.share_success, Toast.LENGTH_SHORT).show();
                                                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                                                    Toast.makeText(ShareRedBombActivity.this, getString(R.string.user_cancel_share), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(ShareRedBombActivity.this, getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    });
                                    break;
                                }
                                case 2: {
                                    getShareUrl(3, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            WXShareHelper.getInstance().sendToWX(shareModel.shareUrl, shareModel.title, shareModel.content, SendMessageToWX.Req.WXSceneSession, shareModel.thumb, resp -> {
                                                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                                                    isShareSuccess = true;
                                                    Toast.makeText(ShareRedBombActivity.this, R.string.share_success, Toast.LENGTH_SHORT).show();
                                                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                                                    Toast.makeText(ShareRedBombActivity.this, getString(R.string.user_cancel_share), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(ShareRedBombActivity.this, getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    });
                                    break;
                                }
                                case 3: {
                                    getShareUrl(1, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            WeiboShareHelper.getInstance().sendToWeibo(shareModel.shareUrl, shareModel.title, shareModel.content,
                                                    shareModel.thumb, baseResponse -> {
                                                        // On Weibo success the flag is set without a success
                                                        // toast, unlike the other four platforms.
                                                        if (baseResponse.errCode == WBConstants.ErrorCode.ERR_OK) {
                                                            isShareSuccess = true;
                                                        } else if (baseResponse.errCode == WBConstants.ErrorCode.ERR_CANCEL) {
                                                            Toast.makeText(ShareRedBombActivity.this, getString(R.string.user_cancel_share), Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(ShareRedBombActivity.this, getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                        }
                                    });
                                    break;
                                }
                                case 4: {
                                    getShareUrl(6, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            QQShareHelper.getInstance().sendToQQ(shareModel.shareUrl, shareModel.title, shareModel.content, shareModel.thumb, QQShareHelper.createTransaction(), (transaction, errorCode) -> {
                                                if (errorCode == QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK) {
                                                    isShareSuccess = true;
                                                    Toast.makeText(ShareRedBombActivity.this, R.string.share_success, Toast.LENGTH_SHORT).show();
                                                } else if (errorCode == QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL) {
                                                    Toast.makeText(ShareRedBombActivity.this, getString(R.string.user_cancel_share), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(ShareRedBombActivity.this, getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    });
                                    break;
                                }
                                case 5: {
                                    getShareUrl(7, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            QQShareHelper.getInstance().sendToQQZone(shareModel.shareUrl, shareModel.title, shareModel.content, shareModel.thumb, QQShareHelper.createTransaction(), (transaction, errorCode) -> {
                                                if (errorCode == QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK) {
                                                    isShareSuccess = true;
                                                    Toast.makeText(ShareRedBombActivity.this, R.string.share_success, Toast.LENGTH_SHORT).show();
                                                } else if (errorCode == QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL) {
                                                    Toast.makeText(ShareRedBombActivity.this, getString(R.string.user_cancel_share), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(ShareRedBombActivity.this, getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    });
                                    break;
                                }
                            }
                        }

                    });
        }
        // Alpha is set to 1 before showing and again on dismiss, so the activity window stays at
        // full opacity around the picker.
        shareAppPopupWindow.setFocusable(true);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1;
        getWindow().setAttributes(lp);
        shareAppPopupWindow.update();
        shareAppPopupWindow.setOnDismissListener(() -> {
            WindowManager.LayoutParams lp1 = getWindow().getAttributes();
            lp1.alpha = 1;
            getWindow().setAttributes(lp1);
        });
        shareAppPopupWindow.show(true);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.send_red: {
                showSharePopupWindiow();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Requests in this class pass their own response lambdas to addRequest.
     */
    @Override
    public void onResponse(JSONObject response, int requestCode) {
    }


    /**
     * 抢到的回调
     */
    final void getRobRedFromServerCallBack() {
        // Sends nothing when logged out. Otherwise it posts the user, group, batch and channel
        // ids. The lambda only checks that a "success" key exists, not its value. optInt returns 0
        // for an absent or non-numeric "data", so those responses also take the update path.
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> param = new HashMap<>();
            param.put("userId", TszApplication.getInstance().getLoginModel().id);
            param.put("groupId", model.getGroupId() + "");
            param.put("batchId", model.getBatchId() + "");
            param.put("channelId", model.getChannelId() + "");
            addRequest(Url.ROB_RED_CALL_BACK_REQUST, param, ROB_RECEIVE_CALL_BACK_REQUST_CODE, (response, requestCode) -> {
                        if (response.has("success")) {
                            int rspCode = response.optInt("data");
                            if (0 == rspCode) {
                                // Marks the record's red state as 3 with the cached amount, tagged
                                // with message type 1 and the group id.
                                chatRecordDBHelper.updateMyAttetionGroupChatRecordRedState(3, amout, model.get_id(), 1, model.getGroupId());
                            }
                        }
                    }
            );
        }
    }

    /**
     * Same request and handling as getRobRedFromServerCallBack, but sent to
     * Url.AVDER_RED_CALL_BACK and recorded with message type 10.
     */
    final void getNewRobRedCallBackFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> param = new HashMap<>();
            param.put("userId", TszApplication.getInstance().getLoginModel().id);
            param.put("groupId", model.getGroupId() + "");
            param.put("batchId", model.getBatchId() + "");
            param.put("channelId", model.getChannelId() + "");
            addRequest(Url.AVDER_RED_CALL_BACK, param, ROB_RECEIVE_CALL_BACK_REQUST_CODE, (response, requestCode) -> {
                        if (response.has("success")) {
                            int rspCode = response.optInt("data");
                            if (0 == rspCode) {
                                chatRecordDBHelper.updateMyAttetionGroupChatRecordRedState(3, amout, model.get_id(), 10, model.getGroupId());
                            }
                        }
                    }
            );
        }
    }

    /**
     * Shows a progress popup, created on the first call, and posts the link request. On success it
     * builds shareModel and messages the handler with what 200, a value the picker handlers never
     * inspect. Every failure path only dismisses the popup, so no share starts.
     */
    public void getShareUrl(int platform, Handler handler) {
        if (progressPopupWindow == null) {
            progressPopupWindow = new TszProgressPopupWindow(ShareRedBombActivity.this);
        }
        progressPopupWindow.show(R.string.get_share_url);
        Map<String, String> params = new HashMap<>();
        params.put("userId", TszApplication.getInstance().getLoginModel().id + "");
        params.put("shareType", "25");
        params.put("platform", platform + "");
        // Needs redpacketModel from the "redpacketGroupModel" extra; redSumAmount and the batch id
        // are sent as amount and tranId.
        params.put("name", redpacketModel.getBrandContent());
        params.put("amount", redSumAmount + "");
        params.put("tranId", model.getBatchId() + "");
        params.put("channel", "1");
        params.put("lvl", "2");
        addRequest(Url.GET_SHARE_URL, params, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    shareModel = new ShareModel(data);
                    // Appends the sharer's id, redPoolType 21, the platform code as shareType, the
                    // batch id, the packet owner's id, the channel id and lvl 2. For example,
                    // platform 3 yields "&shareType=3".
                    shareModel.shareUrl = shareModel.shareUrl + "?shareUserId=" + TszApplication.getInstance().getLoginModel().id + "&redPoolType=21&shareType=" + platform + "&batchId=" + model.getBatchId() + "&userId=" + redpacketModel.getUserId() + "&channelId=" + model.getChannelId() + "&lvl=2";
                    if (progressPopupWindow != null) {
                        progressPopupWindow.dismiss();
                    }
                    // The share starts from the Handler only after the progress popup has been
                    // dismissed.
                    handler.sendEmptyMessage(200);
                } else {
                    if (progressPopupWindow != null) {
                        progressPopupWindow.dismiss();
                    }
                }
            } else {
                if (progressPopupWindow != null) {
                    progressPopupWindow.dismiss();
                }
            }
        });
    }

    /**
     * While time remains and nothing has been shared, asks for confirmation, and confirming
     * finishes without the update broadcast. After a share, or once the count is 0 or below, it
     * broadcasts the red-status update action and finishes.
     */
    @Override
    protected void onBackButtonClicked(View view) {
        if(occupyTime >0){
            if(!isShareSuccess){
                if(shareHintDialog == null){
                    // Built lazily and kept, so later back presses show the same dialog.
                    shareHintDialog = new LollipopDialog.Builder(this)
                            .setTitle(R.string.warmwarmprompt)
                            .setContent(R.string.share_exit_hint)
                            .setPositiveButtonText(R.string.sure)
                            .setNegativeButtonText(R.string.cancel)
                            .setDialogListener(buttonId -> {
                                switch (buttonId) {
                                    case BUTTON_POSITIVE:
                                        // Leaves during the countdown without sending the update
                                        // broadcast.
                                        finish();
                                        break;
                                    case BUTTON_NEGATIVE:
                                        shareHintDialog.dismiss();
                                        break;
                                    default:
                                        break;
                                }
                            })
                            .build();
                }
                shareHintDialog.show();
            }else{
                // A finished share needs no prompt; the broadcast lets receivers of this action
                // refresh the red packet's status.
                sendBroadcast(new Intent("com.quatanor.tsz.aciton_updateRedStatus"));
                finish();
            }

        }else{
            // Time is up (count 0 or negative), so the screen closes straight away with the same
            // broadcast.
            sendBroadcast(new Intent("com.quatanor.tsz.aciton_updateRedStatus"));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks so the task no longer posts view updates to a destroyed activity;
        // calling cancel again on a timer that already cancelled itself has no effect.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
