/*
 * Runs the screen where the user shares a goods red packet to a social platform or to a group in
 * order to claim it, using the extras read in checkIntent. Tapping the send button opens a
 * platform picker. Each platform choice first calls getShareUrl, which posts a ShareModel to a
 * Handler that starts the WeChat, Weibo or QQ share; the group choice goes through
 * SelectGroupListActivity, showLabels and a label dialog instead. When door is 1, a
 * once-per-second timer counts occupyTime down: a successful share only sets isShareSuccess, and
 * the next tick cancels the timer and calls robGoodsRedFromServerCallBack, while reaching zero
 * unshared greys out the screen. For other doors a successful share calls
 * getRobRedFromServerCallBack at once, and isShareSuccess also decides whether the back button
 * warns or broadcasts and closes.
 */
package com.quatanor.tsz.redpacketgroup.privatemsg;

import android.content.Intent;
import android.os.Handler;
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
import com.quatanor.tsz.model.GroupLabelModel;
import com.quatanor.tsz.model.ShareModel;
import com.quatanor.tsz.my.wallet.NewInviteFriendsPopupWindow;
import com.quatanor.tsz.qqapi.QQShareHelper;
import com.quatanor.tsz.redpacketgroup.my.SelectGroupListActivity;
import com.quatanor.tsz.redpacketgroup.my.SelectLabelDialog;
import com.quatanor.tsz.view.TszProgressPopupWindow;
import com.quatanor.tsz.weiboapi.WeiboShareHelper;
import com.quatanor.tsz.wxapi.WXShareHelper;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Acts as its own click listener; onClick acts only on the send_red view.
 */
public class ShareGoodsRedActivity extends AbstractReceiveRedPacketDetailActivity implements View.OnClickListener {
    /**
     * Intent extra keys read in checkIntent; a missing groupId or tranId extra leaves that field 0
     * and makes checkIntent return false.
     */
    public static final String PARAM__CHANNEL_ID_INTEGER = "channelId";
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_TRAN_ID_INTEGER = "tranId";
    public static final String PARAM_RED_SUM_AMOUNT_DOUBLE = "sumAmount";
    public static final String PARAM_SEND_USER_ID_LONG = "sendUserId";
    public static final String PARAM_ACTIVITY_DOOR = "door";
    public static final String PARAM_ID_INT = "id";
    TextView shareHintView;
    TextView sendRedView;
    TextView canShare;
    TextView shareToFriendView;
    /**
     * Created only when door is 1; it is cancelled on share success, on timeout, or in onDestroy.
     */
    Timer timer;
    /**
     * Starts at 30 and drops by one on the UI thread each tick; it reaches -1 on the timeout tick.
     */
    int occupyTime;//预占时间
    /**
     * Shared between the share callbacks, both server callbacks, the timer tick and
     * onBackButtonClicked.
     */
    boolean isShareSuccess = false;
    private int channelId;
    private int groupId;//调用接口的群id
    private int tranId;
    private double sumAmount;//红包金额
    private long sendUserId;//发送人id
    private LollipopDialog shareHintDialog;
    private ChatRecordDBHelper chatRecordDBHelper;
    private TszProgressPopupWindow progressPopupWindow;
    private NewInviteFriendsPopupWindow shareAppPopupWindow;
    /**
     * Only 1 enables the countdown and deferred claim; any other value claims right after a
     * successful share.
     */
    int door;
    /**
     * Used only as the chat id in the local record update in robGoodsRedFromServerCallBack.
     */
    private int id;//聊天的id

    @Nullable
    @Override
    public View onCreateContentLayout() {
        View v = View.inflate(this, R.layout.activity_share_goods_red, null);
        // Keyed by the logged-in user's id; only robGoodsRedFromServerCallBack uses it.
        chatRecordDBHelper = new ChatRecordDBHelper(this, TszApplication.getInstance().getLoginModel().id);
        canShare = (TextView) v.findViewById(R.id.can_share);
        // Looked up on the activity's current layout rather than on v, so it is not part of
        // activity_share_goods_red.
        shareHintView = (TextView) findViewById(R.id.share_hint);
        shareHintView.setVisibility(View.VISIBLE);
        sendRedView = (TextView) v.findViewById(R.id.send_red);
        // Set before initView starts the timer, so the first tick shows 30, matching the initial
        // text below.
        occupyTime = 30;
        // door is filled from the intent in checkIntent; if it were still 0 here, the
        // non-countdown text would be shown.
        if (door == 1) {
            sendRedView.setText(getResources().getString(R.string.share_to_get_red, 30));
        } else {
            sendRedView.setText(R.string.share_receive_red_packet);
        }
        shareToFriendView = (TextView) v.findViewById(R.id.share_to_you_friend);
        // Needs canShare, sendRedView and shareToFriendView found above, because the timer task
        // touches all three.
        initView(v);
        ((TextView) findViewById(R.id.brand_content)).setText(getString(R.string.send_a_goods_red));
        return v;
    }

    @Override
    public boolean checkIntent(@Nullable Intent intent) {
        // Super runs first; the result below depends only on the ids read here.
        super.checkIntent(intent);
        // A logged-out user is sent to LoginActivity, but extras are still read and the return
        // value is unaffected.
        if (!(TszApplication.getInstance().isLogin())) {
            this.startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
        }
        // With a null intent every field keeps its default 0, so the method returns false.
        if (intent != null) {
            groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
            tranId = intent.getIntExtra(PARAM_TRAN_ID_INTEGER, 0);
            sumAmount = intent.getDoubleExtra(PARAM_RED_SUM_AMOUNT_DOUBLE, 0.00);
            sendUserId = intent.getLongExtra(PARAM_SEND_USER_ID_LONG, 0);
            door = intent.getIntExtra(PARAM_ACTIVITY_DOOR, 0);
            id = intent.getIntExtra(PARAM_ID_INT, 0);
            channelId = intent.getIntExtra(PARAM__CHANNEL_ID_INTEGER, 0);
        }

        // Example: groupId 5 with tranId 0 returns false; both nonzero returns true.
        return !(groupId == 0 || tranId == 0);

    }

    private void initView(View v) {
        if (door == 1) {
            shareHintView.setText(getResources().getString(R.string.share_hint));
            // The TimerTask runs on the Timer's own thread, so all view changes and the occupyTime
            // decrement are posted with runOnUiThread.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        // The text shows the value before this tick's decrement: the first tick at
                        // 1 s shows 30 and leaves 29.
                        sendRedView.setText(getResources().getString(R.string.share_to_get_red, occupyTime));
                        // Trace: the 31st tick, at about 31 s, shows 0; if nothing was shared by
                        // then, the screen is frozen in its timed-out state.
                        if (occupyTime == 0) {
                            if (!isShareSuccess) {
                                // Cancelling stops further ticks, and disabling the button below
                                // means the share picker can no longer be opened.
                                timer.cancel();
                                canShare.setTextColor(getResources().getColor(R.color.color_grey));
                                shareToFriendView.setTextColor(getResources().getColor(R.color.color_grey));
                                shareHintView.setText(getResources().getString(R.string.shame_to_share));
                                shareHintView.setTextSize(16);
                                shareHintView.setTextColor(getResources().getColor(R.color.color_main));
                                sendRedView.setText(getResources().getString(R.string.share_time_out));
                                sendRedView.setEnabled(false);
                                sendRedView.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_gray_background));
                            }
                        } else {
                            // Picks up a success flag set by a share callback, so the claim
                            // request goes out up to one second after the share returns.
                            if (isShareSuccess) {
                                timer.cancel();
                                // Its response arrives later and, when data is 0, replaces the
                                // texts set on the next lines with in_your_count and
                                // continue_share.
                                robGoodsRedFromServerCallBack();
                                shareHintView.setVisibility(View.VISIBLE);
                                sendRedView.setText(getResources().getString(R.string.send_packet));
                                shareHintView.setText(getResources().getString(R.string.in_your_count));
                            }
                        }
                        // Runs on every tick, including the timeout tick. A success flagged
                        // exactly when the value is 0 is handled by the next tick, whose value -1
                        // takes the else branch.
                        occupyTime--;
                    });
                }
            };
            timer = new Timer();
            // First run after 1000 ms, then every 1000 ms until cancelled.
            timer.schedule(timerTask, 1000, 1000);
        } else {
            // Without door 1 no timer exists, so the share flow alone drives the claim.
            shareHintView.setText(getResources().getString(R.string.share_hint));
        }
        // The five platform rows below are also registered, but onClick switches only on send_red,
        // so their clicks match no case.
        sendRedView.setOnClickListener(this);
        LinearLayout wxTimeline = (LinearLayout) v.findViewById(R.id.wx_timeline);
        wxTimeline.setOnClickListener(this);
        LinearLayout wxSession = (LinearLayout) v.findViewById(R.id.wx_session);
        wxSession.setOnClickListener(this);
        LinearLayout qq = (LinearLayout) v.findViewById(R.id.qq);
        qq.setOnClickListener(this);
        LinearLayout qqZone = (LinearLayout) v.findViewById(R.id.qq_zone);
        qqZone.setOnClickListener(this);
        LinearLayout weibo = (LinearLayout)v.findViewById(R.id.weibo);
        weibo.setOnClickListener(this);

    }

    /**
     * Builds the picker once and reuses it; each later call only resets focus, window alpha and
     * the dismiss listener before showing it.
     */
    private void showSharePopupWindiow() {
        if (shareAppPopupWindow == null) {
            shareAppPopupWindow = new NewInviteFriendsPopupWindow(this, new NewInviteFriendsPopupWindow.OnSelectedListener() {
                @Override
                public void onSelected(int select_id) {
                    // Maps each picker choice to the platform code sent to getShareUrl: 1 to 4 for
                    // WeChat timeline, 2 to 3 for WeChat session, 3 to 1 for Weibo, 4 to 6 for QQ,
                    // and 5 to 7 for QQ zone. Choice 6 opens the group picker instead.
                    switch (select_id) {
                        case 1:
                            // The Handler is bound to the thread running onSelected and receives a
                            // message only when getShareUrl's request succeeds with data;
                            // returning true marks the message handled.
                            getShareUrl(4,new Handler(msg -> {
                                ShareModel shareModel = (ShareModel)msg.obj;
                                WXShareHelper wxShareHelper = WXShareHelper.getInstance();
                                wxShareHelper.sendToWX(shareModel.shareUrl,
                                        shareModel.title, shareModel.content, SendMessageToWX.Req.WXSceneTimeline, shareModel.thumb, resp -> {
                                            // For door 1 the flag alone is set and the timer acts
                                            // on it; other doors claim at once.
                                            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                                                if (door == 1) {
                                                    isShareSuccess = true;
                                                } else {
                                                    getRobRedFromServerCallBack();
                                                }

                                                Toast.makeText(ShareGoodsRedActivity.this, R.string.share_success, Toast.LENGTH_SHORT).show();
                                            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                                                Toast.makeText(ShareGoodsRedActivity.this, getString(R.string.user_cancel_share), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(ShareGoodsRedActivity.this, getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                return true;
                            }));
                            break;
                        case 2:
                            // Same flow as choice 1, but it posts to the WeChat session scene.
                            getShareUrl(3,new Handler(msg -> {
                                ShareModel shareModel = (ShareModel)msg.obj;
                                WXShareHelper wxShareHelper = WXShareHelper.getInstance();
                                wxShareHelper.sendToWX(shareModel.shareUrl,
                                        shareModel.title, shareModel.content, SendMessageToWX.Req.WXSceneSession, shareModel.thumb, resp -> {
                                            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                                                if (door == 1) {
                                                    isShareSuccess = true;
                                                } else {
                                                    getRobRedFromServerCallBack();
                                                }

                                                Toast.makeText(ShareGoodsRedActivity.this, R.string.share_success, Toast.LENGTH_SHORT).show();
                                            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                                                Toast.makeText(ShareGoodsRedActivity.this, getString(R.string.user_cancel_share), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(ShareGoodsRedActivity.this, getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                return true;
                            }));
                            break;
                        case 3:
                            // Weibo reports through its own ERR_OK and ERR_CANCEL codes, but
                            // success is handled the same way as for WeChat.
                            getShareUrl(1,new Handler(msg -> {
                                ShareModel shareModel = (ShareModel)msg.obj;
                                WeiboShareHelper weiboShareHelper = WeiboShareHelper.getInstance();
                                weiboShareHelper.sendToWeibo(shareModel.shareUrl,
                                        shareModel.title, shareModel.content, shareModel.thumb, baseResponse -> {
                                            if (baseResponse.errCode == WBConstants.ErrorCode.ERR_OK) {
                                                if (door == 1) {
                                                    isShareSuccess = true;
                                                } else {
                                                    getRobRedFromServerCallBack();
                                                }
                                                Toast.makeText(ShareGoodsRedActivity.this, R.string.share_success, Toast.LENGTH_SHORT).show();
                                            } else if (baseResponse.errCode == WBConstants.ErrorCode.ERR_CANCEL) {
                                                Toast.makeText(ShareGoodsRedActivity.this, getString(R.string.user_cancel_share), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(ShareGoodsRedActivity.this, getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                return true;
                            }));
                            break;
                        case 4:
                            // Each QQ share gets a fresh transaction; the listener compares only
                            // errorCode.
                            getShareUrl(6,new Handler(msg -> {
                                ShareModel shareModel = (ShareModel)msg.obj;
                                QQShareHelper qqShareHelper = QQShareHelper.getInstance();
                                qqShareHelper.sendToQQ(shareModel.shareUrl, shareModel.title,
                                        shareModel.content, shareModel.thumb,
                                        QQShareHelper.createTransaction(), (transaction, errorCode) -> {
                                            if (errorCode == QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK) {
                                                if (door == 1) {
                                                    isShareSuccess = true;
                                                } else {
                                                    getRobRedFromServerCallBack();
                                                }
                                                Toast.makeText(ShareGoodsRedActivity.this, R.string.share_success, Toast.LENGTH_SHORT).show();
                                            } else if (errorCode == QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL) {
                                                Toast.makeText(ShareGoodsRedActivity.this, getString(R.string.user_cancel_share), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(ShareGoodsRedActivity.this, getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                return true;
                            }));
                            break;
                        case 5:
                            // Same as choice 4 but sends to QQ zone through sendToQQZone.
                            getShareUrl(7,new Handler(msg -> {
                                ShareModel shareModel = (ShareModel)msg.obj;
                                QQShareHelper qqShareHelper = QQShareHelper.getInstance();
                                qqShareHelper.sendToQQZone(shareModel.shareUrl, shareModel.title,
                                        shareModel.content, shareModel.thumb,
                                        QQShareHelper.createTransaction(), (transaction, errorCode) -> {
                                            if (errorCode == QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK) {
                                                if (door == 1) {
                                                    isShareSuccess = true;
                                                } else {
                                                    getRobRedFromServerCallBack();
                                                }
                                                Toast.makeText(ShareGoodsRedActivity.this, R.string.share_success, Toast.LENGTH_SHORT).show();
                                            } else if (errorCode == QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL) {
                                                Toast.makeText(ShareGoodsRedActivity.this, getString(R.string.user_cancel_share), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(ShareGoodsRedActivity.this, getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                return true;
                            }));
                            break;
                        case 6:
                            // This request code is the only one onActivityResult checks.
                            startActivityForResult(new Intent(ShareGoodsRedActivity.this, SelectGroupListActivity.class), 0x1234);
                            break;
                    }
                }
            });
        }
        shareAppPopupWindow.setFocusable(true);
        // Alpha is forced to 1 before showing and again on dismiss, so the activity window is not
        // left dimmed.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1;
        getWindow().setAttributes(lp);
        shareAppPopupWindow.update();
        shareAppPopupWindow.setOnDismissListener(() -> {
            WindowManager.LayoutParams lp1 = getWindow().getAttributes();
            lp1.alpha = 1;
            getWindow().setAttributes(lp1);
        });
        shareAppPopupWindow.show(false, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result or a resultGroupId of 0 does nothing.
        if (requestCode == 0x1234 && data != null) {
            // This local variable shadows the field: the chosen group goes to showLabels, while
            // the field keeps the packet's group from the intent.
            int groupId = data.getIntExtra("resultGroupId", 0);
            if (groupId != 0) {
                //有群ID
                showLabels(groupId);
            }
        }
    }

    /**
     * Fetches the chosen group's labels, lets the user pick some, then sends the authorization
     * request and, on success, claims the packet.
     */
    private void showLabels(final int groupId) {
        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId + "");
        addRequest(Url.GET_ALL_GROUP_LABEL, params, 0, (response, requestCode) -> {
            // On failure no dialog opens; a missing data array gives an empty label list, and the
            // dialog still opens.
            if (response.optBoolean("success", false)) {
                List<GroupLabelModel> groupLabelModels = new ArrayList<>();
                JSONArray array = response.optJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        groupLabelModels.add(new GroupLabelModel(array.optJSONObject(i)));
                    }
                }
                SelectLabelDialog selectLabelDialog = new SelectLabelDialog(this, groupLabelModels, selectLabelIds -> {
                    Map<String, String> pms = new HashMap<>();
                    pms.put("redId", tranId + "");
                    pms.put("groupId", groupId + "");
                    // The selected ids are converted by string concatenation, so the sent format
                    // is whatever their toString produces.
                    pms.put("labelId", selectLabelIds + "");
                    // On success the claim goes through getRobRedFromServerCallBack, which sends
                    // the field groupId, not the chosen groupId used here.
                    addRequest(Url.SEND_REVIEWRED_AUTH, pms, 0, (response1, requestCode1) -> {
                        if (response1.optBoolean("success")) {
                            Toast.makeText(this, R.string.share_success, Toast.LENGTH_SHORT).show();
                            getRobRedFromServerCallBack();
                        }
                    });
                });
                selectLabelDialog.show();
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Only the send button opens the picker; other ids fall through.
        switch (v.getId()) {
            case R.id.send_red:
                showSharePopupWindiow();
                break;
        }
    }

    /**
     * Claim request for door 1, called from the timer tick after a share succeeded.
     */
    final void robGoodsRedFromServerCallBack() {
        Map<String, String> params = new HashMap<>();
        params.put("batchId", tranId + "");
        params.put("channelId", channelId + "");
        params.put("groupId", groupId + "");
        addRequest(Url.ROB_RED_CALL_BACK, params, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {
                int data = response.optInt("data");
                // Only a data value of 0 updates the local record and the screen; any other value,
                // or a failed response, leaves both unchanged.
                if (data == 0) {
                    chatRecordDBHelper.updateMyAttetionGroupChatRecordRedState(3, sumAmount, id, 21, groupId);
                    isShareSuccess = true;
                    shareHintView.setText(R.string.in_your_count);
                    sendRedView.setText(R.string.continue_share);
                }
            }
        });
    }

    /**
     * Claim request used after a share for doors other than 1, and after group-label
     * authorization. It checks only success, so any successful response marks the share done.
     */
    final void getRobRedFromServerCallBack() {
        Map<String, String> params = new HashMap<>();
        params.put("redId", tranId + "");
        params.put("groupId", groupId + "");
        addRequest(Url.SHARE_REVIEWRED_CALLBACK, params, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {
                isShareSuccess = true;
                shareHintView.setText(R.string.in_your_count);
                sendRedView.setText(R.string.continue_share);
            }
        });

    }

    /**
     * Left empty because every request here passes its own response listener.
     */
    @Override
    public void onResponse(JSONObject response, int requestCode) {

    }

    /**
     * Fetches share content for the given platform code and hands it to handler as message 200,
     * with the ShareModel in obj.
     */
    public void getShareUrl(int platform,Handler handler) {
        if (progressPopupWindow == null) {
            progressPopupWindow = new TszProgressPopupWindow(this);
        }
        // The progress window is created once and is dismissed in the callback whether the request
        // succeeds or fails.
        progressPopupWindow.show(R.string.get_share_url);
        Map<String, String> params = new HashMap<>();
        params.put("shareType", 29 + "");
        params.put("platform", platform + "");
        params.put("tranId", tranId + "");
        params.put("lvl", 2 + "");
        params.put("labelIds", "");
        params.put("groupId", groupId + "");
        params.put("amount", sumAmount + "");
        addRequest(Url.GET_SHARE_URL, params, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {
                JSONObject object = response.optJSONObject("data");
                if (object != null) {
                    ShareModel shareModel = new ShareModel(object);
                    // Example: with logged-in id 100 and sendUserId 200, "userId=100" in the URL
                    // becomes "userId=200"; a URL without that substring is left unchanged.
                    shareModel.shareUrl = shareModel.shareUrl.replace("userId=" + TszApplication.getInstance().getLoginModel().id, "userId=" + sendUserId);//分享链接中的userId换成发送人id
                    // Only reached when success is true and data is present; otherwise no share
                    // starts and only the progress window closes.
                    handler.sendMessage(handler.obtainMessage(200,shareModel));
                }
            }
            if (progressPopupWindow != null) {
                progressPopupWindow.dismiss();
            }
        });
    }

    @Override
    protected void onBackButtonClicked(View v) {
        if (!isShareSuccess) {//未分享成功时返回先弹出提示
            // Built once and reused on later back presses.
            if (shareHintDialog == null) {
                shareHintDialog = new LollipopDialog.Builder(this)
                        .setTitle(R.string.warmwarmprompt)
                        .setContent(R.string.goods_red_packet_boom_dialog_hint)
                        .setPositiveButtonText(R.string.cancel)
                        .setNegativeButtonText(R.string.exit)
                        .setDialogListener(new LollipopDialog.LollipopDialogListener() {
                            @Override
                            public void onButtonClick(LollipopDialog.ButtonId buttonId) {
                                // Only the negative button, labelled exit, finishes the activity;
                                // the positive button, labelled cancel, has no case here.
                                switch (buttonId) {
                                    case BUTTON_NEGATIVE:
                                        finish();
                                        break;
                                }
                            }
                        }).build();
            }
            shareHintDialog.show();
        } else {
            // Broadcasts the status update action first, then closes the screen.
            sendBroadcast(new Intent("com.quatanor.tsz.aciton_updateRedStatus"));
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // The timer exists only for door 1; cancelling it stops ticks from posting view updates
        // after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
