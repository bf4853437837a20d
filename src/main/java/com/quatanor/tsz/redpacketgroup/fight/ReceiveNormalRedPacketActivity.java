/*
 * Shows the detail screen for one red packet. checkIntent copies the launching intent's extras
 * into fields. onCreate then sets the header layout and calls initView, which reads those fields
 * to fill each header view and to show or hide it. initView chooses its layout from three inputs:
 * whether a private-message model was passed (otherwise the group-message model is used), whether
 * isAdvert is zero, and the model's type and red-packet state. A button opens the advertising
 * screen with the batch id, and destroying the activity sends two status-update broadcasts.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.GroupMessageModel;
import com.quatanor.tsz.model.PrivateMsgModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.CircleImageView;
import extra.view.RoundRectImageView;
import extra.view.xlistview.XListView;

public class ReceiveNormalRedPacketActivity extends BaseActivity implements XListView.IXListViewListener {


    /**
     * Extra keys shared with the callers that launch this screen; where a name ends in a type such
     * as _INT, _DOUBLE or _STRING, checkIntent reads that extra with the matching getter.
     */
    public static final String PARAM_RED_PACKET_AMOUNT_DOUBLE = "redPacketAmount";
    public static final String PARAM_BRAND_CONTENT_STRING = "brandContent";
    public static final String PARAM_RED_PACKET_GROUP_LOGO_STRING = "redPacketGroupLogo";
    public static final String PARAM_RED_PACKET_GROUP_NAME_STRING = "redPacketGroupName";
    public static final String PARAM_CHANNALID_INT = "channalId";
    public static final String PARAM_BATCHED_INT = "batchId";
    public static final String PARAM_RED_PACKET_IS_ADVERT_INT = "isAdvert";
    public static final String PARAM_RED_MESSAGE_TYPE = "messageType";
    public static final String PARAM_RED_PACKET_GROUP_NEWS_CONTENT = "newContent";
    public static final String PARAM_PRIVATE_MSG_RED_ACTIVITY_ID_INT = "activityId";
    public static final String PARAM_PRIVATE_RED_IS_TIMEOUT = "isTimeout";
    public static final String PARAM_PRIVATE_RED_MODEL_SERIALIAZBEL = "privateMsgRedModel";
    public static final String PARAM_GROUP_MESSAGE_MODEL_SERIALIAZBEL = "groupMsgRedModel";
    public static final String PARAM_ACCEPT_PRIZE_NAME = "prizeName";


    /**
     * This field and redAmount are both read from the same amount extra; redAmount feeds the texts
     * in the branches of initView, while this one sets the final formatted amount written after
     * them.
     */
    private double redPacketamout;
    private String brandContent;
    /**
     * Image source handed to MediaUtil for the round logo and also for the avatar shown in the
     * received-state branches.
     */
    private String thumb;
    private String groupName;
    /**
     * 0 means no batch id was passed; the advertising click then leaves out the pool-id extra.
     */
    private int batchId;
    private int isAdvert;
    private int activityId;
    private boolean redIsTimeout;
    private double redAmount;
    /**
     * Which of model and groupMessageModel is non-null decides the path in initView: model wins if
     * both are set, and groupMessageModel must be non-null whenever model is null, because that
     * path calls its getters directly.
     */
    private PrivateMsgModel model;
    private GroupMessageModel groupMessageModel;
    private String prizeName;








    /**
     * Header views, each looked up in initView from the spell_everyluck_header layout.
     */
    private RelativeLayout amountLayoutView;
    private RoundRectImageView thumbView;
    private CircleImageView logoView;
    private TextView nickNameView;
    private TextView leadTimeView;
    private TextView contentView;
    private TextView redStatusView;
    private TextView hintView;
    private TextView leadMoneyView;
    private TextView amountView;
    private RelativeLayout leadMoneyPersonlInfoView;
    private TextView noOneLeadHintView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.envelope_details);
        // setContentView must come before initView, since initView finds every view by id and
        // would get null without the layout in place.
        setContentView(R.layout.spell_everyluck_header);
        initView();
    }

    /**
     * Both XListView callbacks are empty, so refresh and load-more requests sent to this listener
     * do nothing.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Binds the header views and sets their text and visibility from fields that checkIntent
     * fills; if those were never set, the strings stay null and the numbers 0.
     */
    private void initView() {
        redStatusView = findViewById(R.id.red_status);
        // Hidden by default; only the branches that report a red-packet state make it visible
        // again.
        redStatusView.setVisibility(View.GONE);
        hintView = findViewById(R.id.hint);
        noOneLeadHintView = findViewById(R.id.no_one_lead_hint);
        nickNameView = findViewById(R.id.nick_name);
        leadMoneyView = findViewById(R.id.share_max_amount);
        leadTimeView = findViewById(R.id.lead_time);
        amountLayoutView = findViewById(R.id.amount_layout);
        thumbView = findViewById(R.id.thumb);
        leadMoneyPersonlInfoView = findViewById(R.id.share_max_layout);
        amountView = findViewById(R.id.amount);
        logoView = (CircleImageView) findViewById(R.id.logo);
        // Deferred with post because getHeight returns 0 before the view is measured; a top margin
        // of minus half the height, for example -60 for a 120 px logo, pulls the logo up so half
        // of it overlaps the area above.
        logoView.post(() -> {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
            lp.topMargin = -logoView.getHeight() / 2;
            logoView.setLayoutParams(lp);
        });
        contentView = findViewById(R.id.content);


        //logo
        MediaUtil.displayImage(thumb, logoView);

        //name
        TextView nameView = (TextView) findViewById(R.id.red_packet_group_name);
        TextView view = (TextView) findViewById(R.id.brand_content);
        // red_packet_name is a format string that takes groupName as its argument.
        nameView.setText(getString(R.string.red_packet_name, groupName));
        nameView.setVisibility(View.VISIBLE);
        TextView gxfcView = (TextView) findViewById(R.id.gxfc);
        gxfcView.setText(brandContent);
        TextView lookAdversting = findViewById(R.id.look_adversting);

        // The private path tests model.type and model.redState directly; the group path below
        // reads the same two values through groupMessageModel's getters.
        if (model != null) {
            // isAdvert 0 hides the look-advertising button on both paths; any other value shows
            // it.
            if (isAdvert == 0) {
                // Type 1 shows the packet's state; any other type takes the self-sent layout,
                // where the amount layout and hint are shown and the state text is hidden.
                if (model.type == 1) {
                    // Any redState other than 1 or 2, including 0, falls into the final received
                    // branch.
                    if (model.redState == 1) {// 等待好友接受状态
                        amountLayoutView.setVisibility(View.INVISIBLE);
                        redStatusView.setVisibility(View.VISIBLE);
                        noOneLeadHintView.setVisibility(View.VISIBLE);
                        hintView.setVisibility(View.INVISIBLE);
                        redStatusView.setText(getResources().getString(R.string.wait_friend_to_lead_money, TextFormat.formatMoney(redAmount)));
                    } else if (model.redState == 2) {// 好友没有接受资金返回你账户状态
                        redStatusView.setVisibility(View.VISIBLE);
                        amountLayoutView.setVisibility(View.INVISIBLE);
                        hintView.setVisibility(View.INVISIBLE);
                        noOneLeadHintView.setVisibility(View.GONE);
                        redStatusView.setText(getResources().getString(R.string.back_money_to_your_account, TextFormat.formatMoney(redAmount)));
                    } else {// 已接受资金状态
                        leadMoneyPersonlInfoView.setVisibility(View.VISIBLE);
                        hintView.setVisibility(View.INVISIBLE);
                        redStatusView.setVisibility(View.VISIBLE);
                        amountLayoutView.setVisibility(View.INVISIBLE);
                        redStatusView.setText("1个红包共" + TextFormat.formatMoney(redAmount) + "元");
                        // 用户头像地址 图片
                        MediaUtil.displayImage(thumb, thumbView);
                        // 昵称
                        nickNameView.setText(prizeName);  // 好友昵称
                        // 领取时间
                        leadTimeView.setText(model.newsDate);
                        // 红包金额
                        leadMoneyView.setText(TextFormat.formatMoney(redAmount) + "元");
                    }
                } else { // 自己发消息状态 不显示红包状态跟领取金额
                    leadMoneyPersonlInfoView.setVisibility(View.GONE);
                    hintView.setVisibility(View.VISIBLE);
                    amountLayoutView.setVisibility(View.VISIBLE);
                    // Plain concatenation gives Java's double text, for example 12.5 becomes
                    // "12.5" and 10 becomes "10.0"; the setText after all branches then replaces
                    // it with the formatted amount.
                    amountView.setText(redAmount + "");
                    redStatusView.setVisibility(View.GONE);
                }
                lookAdversting.setVisibility(View.GONE);
            } else {
                if (model.type == 1) {
                    if (model.redState == 1) {// 等待好友接受状态
                        amountLayoutView.setVisibility(View.INVISIBLE);
                        redStatusView.setVisibility(View.VISIBLE);
                        hintView.setVisibility(View.INVISIBLE);
                        redStatusView.setText(getResources().getString(R.string.wait_friend_to_lead_money, redAmount));
                        hintView.setVisibility(View.INVISIBLE);
                    } else if (model.redState == 2) {// 好友没有接受资金返回你账户状态
                        redStatusView.setVisibility(View.VISIBLE);
                        hintView.setVisibility(View.INVISIBLE);
                        noOneLeadHintView.setVisibility(View.GONE);
                        redStatusView.setText(getResources().getString(R.string.back_money_to_your_account, redAmount));
                    } else {// 已接受资金状态
                        leadMoneyPersonlInfoView.setVisibility(View.VISIBLE);
                        // 用户头像地址 图片
                        MediaUtil.displayImage(thumb, thumbView);
                        // 昵称
                        nickNameView.setText(groupName);
                        redStatusView.setVisibility(View.VISIBLE);
                        // 领取时间
                        leadTimeView.setText(model.newsDate);
                        redStatusView.setText("1个红包共" + redAmount + "元");
                        // 红包金额
                        leadMoneyView.setText(redAmount + "元");
                    }
                } else { // 自己发消息状态 不显示红包状态跟领取金额
                    leadMoneyPersonlInfoView.setVisibility(View.GONE);
                    hintView.setVisibility(View.VISIBLE);
                    amountLayoutView.setVisibility(View.VISIBLE);
                    amountView.setText(redAmount + "");
                    redStatusView.setVisibility(View.GONE);
                }
                lookAdversting.setVisibility(View.VISIBLE);
            }
        } else {
            if (isAdvert == 0) {
                // The group path branches on getMessageType where the private path uses type.
                if (groupMessageModel.getMessageType() == 1) {
                    if (groupMessageModel.getRedState() == 1) {// 等待好友接受状态
                        amountLayoutView.setVisibility(View.INVISIBLE);
                        redStatusView.setVisibility(View.VISIBLE);
                        noOneLeadHintView.setVisibility(View.VISIBLE);
                        hintView.setVisibility(View.INVISIBLE);
                        redStatusView.setText(getResources().getString(R.string.wait_friend_to_lead_money, TextFormat.formatMoney(redAmount)));
                    } else if (groupMessageModel.getRedState() == 2) {// 好友没有接受资金返回你账户状态
                        redStatusView.setVisibility(View.VISIBLE);
                        amountLayoutView.setVisibility(View.INVISIBLE);
                        hintView.setVisibility(View.INVISIBLE);
                        noOneLeadHintView.setVisibility(View.GONE);
                        redStatusView.setText(getResources().getString(R.string.back_money_to_your_account, TextFormat.formatMoney(redAmount)));
                    } else {// 已接受资金状态
                        leadMoneyPersonlInfoView.setVisibility(View.VISIBLE);
                        hintView.setVisibility(View.INVISIBLE);
                        redStatusView.setVisibility(View.VISIBLE);
                        amountLayoutView.setVisibility(View.INVISIBLE);
                        redStatusView.setText("1个红包共" + redAmount + "元");
                        // 用户头像地址 图片
                        MediaUtil.displayImage(thumb, thumbView);
                        // 昵称
                        nickNameView.setText(groupName);
                        // 领取时间
                        leadTimeView.setText("");
                        // 红包金额
                        leadMoneyView.setText(redAmount + "元");
                    }
                } else { // 自己发消息状态 不显示红包状态跟领取金额
                    leadMoneyPersonlInfoView.setVisibility(View.GONE);
                    hintView.setVisibility(View.VISIBLE);
                    amountLayoutView.setVisibility(View.VISIBLE);
                    amountView.setText(redAmount + "");
                    redStatusView.setVisibility(View.GONE);
                }
                lookAdversting.setVisibility(View.GONE);
            } else {
                if (groupMessageModel.getMessageType() == 1) {
                    if (groupMessageModel.getRedState() == 1) {// 等待好友接受状态
                        amountLayoutView.setVisibility(View.INVISIBLE);
                        redStatusView.setVisibility(View.VISIBLE);
                        hintView.setVisibility(View.INVISIBLE);
                        redStatusView.setText(getResources().getString(R.string.wait_friend_to_lead_money, redAmount));
                        hintView.setVisibility(View.INVISIBLE);
                    } else if (groupMessageModel.getRedState() == 2) {// 好友没有接受资金返回你账户状态
                        redStatusView.setVisibility(View.VISIBLE);
                        hintView.setVisibility(View.INVISIBLE);
                        noOneLeadHintView.setVisibility(View.GONE);
                        redStatusView.setText(getResources().getString(R.string.back_money_to_your_account, redAmount));
                    } else {// 已接受资金状态
                        leadMoneyPersonlInfoView.setVisibility(View.VISIBLE);
                        // 用户头像地址 图片
                        MediaUtil.displayImage(thumb, thumbView);
                        // 昵称
                        nickNameView.setText(groupName);
                        redStatusView.setVisibility(View.VISIBLE);
                        // 领取时间
                        leadTimeView.setText("");
                        redStatusView.setText("1个红包共" + redAmount + "元");
                        // 红包金额
                        leadMoneyView.setText(redAmount + "元");
                    }
                } else { // 自己发消息状态 不显示红包状态跟领取金额
                    // For advertising group messages that are not type 1, both the hint and the
                    // amount layout are hidden, unlike the other self-sent branches, which show
                    // them.
                    leadMoneyPersonlInfoView.setVisibility(View.GONE);
                    hintView.setVisibility(View.INVISIBLE);
                    hintView.setVisibility(View.INVISIBLE);
                    amountLayoutView.setVisibility(View.INVISIBLE);
                    amountLayoutView.setVisibility(View.INVISIBLE);
                    redStatusView.setVisibility(View.GONE);
                    lookAdversting.setVisibility(View.VISIBLE);
                }
                // This runs after the branch above, so the ad button is shown for every
                // group-message ad packet.
                lookAdversting.setVisibility(View.VISIBLE);
            }
        }

        // The listener is attached on every path, but a view set to GONE cannot be tapped, so it
        // fires only where the button was made visible.
        lookAdversting.setOnClickListener((View v) -> {
            Intent intent = new Intent(ReceiveNormalRedPacketActivity.this, ReceiveRedPacketAdverstingActivity.class);
            // batchId is 0 when the extra was absent, so the pool-id extra is added only for a
            // non-zero batch; its key comes from AbstractRedPacketDetailActivity's companion.
            if (batchId != 0) {
                intent.putExtra(AbstractRedPacketDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(), batchId);
            }
            startActivity(intent);
        });
        // This local shadows the amountView field but finds the same view id, so it overwrites
        // whatever the branches wrote; because it runs last, every path ends with formatMoney of
        // redPacketamout in that view, even where its layout is hidden.
        TextView amountView = (TextView) findViewById(R.id.amount);
        amountView.setText(TextFormat.formatMoney(redPacketamout));
    }

    @Override
    public void onUserLogin() {
        super.onUserLogin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both actions are hard-coded strings, so a receiver must register exactly the same text
        // to learn that this screen was destroyed.
        sendBroadcast(new Intent("com.quatanor.tsz.aciton_updatePrivateMsgRedStatus"));
        sendBroadcast(new Intent("com.quatanor.tsz.aciton_updateRedStatus"));
        finish();
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // A logged-out user is sent to LoginActivity with isFromRelogin set, but parsing
        // continues, and the return value still depends only on the two strings checked at the
        // end.
        if (!TszApplication.getInstance().isLogin()) {
            startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
        }

        // Missing numeric extras default to 0 and the flag to false, so for batchId and isAdvert 0
        // also stands for "not given".
        redPacketamout = intent.getDoubleExtra(PARAM_RED_PACKET_AMOUNT_DOUBLE, 0);
        brandContent = intent.getStringExtra(PARAM_BRAND_CONTENT_STRING);
        thumb = intent.getStringExtra(PARAM_RED_PACKET_GROUP_LOGO_STRING);
        groupName = intent.getStringExtra(PARAM_RED_PACKET_GROUP_NAME_STRING);

        intent.getIntExtra(PARAM_CHANNALID_INT, 0);
        batchId = intent.getIntExtra(PARAM_BATCHED_INT, 0);
        isAdvert = intent.getIntExtra(PARAM_RED_PACKET_IS_ADVERT_INT, 0);
        activityId   = intent.getIntExtra(PARAM_PRIVATE_MSG_RED_ACTIVITY_ID_INT, 0);
        redIsTimeout = intent.getBooleanExtra(PARAM_PRIVATE_RED_IS_TIMEOUT, false);
        redAmount = intent.getDoubleExtra(PARAM_RED_PACKET_AMOUNT_DOUBLE, 0);
        // Each cast yields null when its extra is absent; with model null, initView takes the
        // group-message path.
        model = (PrivateMsgModel) intent.getSerializableExtra(PARAM_PRIVATE_RED_MODEL_SERIALIAZBEL);
        groupMessageModel = (GroupMessageModel) intent.getSerializableExtra(PARAM_GROUP_MESSAGE_MODEL_SERIALIAZBEL);
        prizeName = intent.getStringExtra(PARAM_ACCEPT_PRIZE_NAME);
        // Returns false when the logo or the group name is an empty string, and true otherwise.
        if (thumb.equals("") || groupName.equals("")) {
            return false;
        } else {
            return true;
        }
    }
}
