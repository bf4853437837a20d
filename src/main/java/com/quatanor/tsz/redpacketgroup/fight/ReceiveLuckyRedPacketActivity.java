/*
 * Shows the lucky-draw list for one red-packet batch under a header with the group's logo, name,
 * slogan, amount, status text and top sharer. The header built in initView reads the fields that
 * checkIntent fills from the Intent, so those values must be in place before onCreate runs. When
 * the user is logged in, getDataFromServer sends two requests: a paged list keyed by channel and
 * startIndex, and share statistics keyed by batchId. Both answers come back through onResponse,
 * which picks its branch by request code. startIndex is the shared paging cursor: onRefresh resets
 * it, and each list response moves it forward.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.redpacket.EveryBodyLuckAdapter;
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.EveryOneLuckyModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.view.TszProgress;

import extra.view.CircleImageView;
import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the XListView listener, so pull-to-refresh calls onRefresh and pull-up calls onLoadMore.
 */
public class ReceiveLuckyRedPacketActivity extends BaseActivity implements XListView.IXListViewListener {

    public static final String PARAM_RED_PACKET_AMOUNT_DOUBLE = "redPacketAmount";//金额
    public static final String PARAM_BRAND_CONTENT_STRING = "brandContent";//标语
    public static final String PARAM_RED_PACKET_GROUP_LOGO_STRING = "redPacketGroupLogo";//logo
    public static final String PARAM_RED_PACKET_GROUP_NAME_STRING = "redPacketGroupName";//名字
    public static final String PARAM_CHANNALID_INT = "channalId";//渠道ID
    public static final String PARAM_REDTYPE_INT = "redType";//红包类型
    /**
     * Request codes are passed to addRequest and come back in onResponse to tell the list answer
     * from the share-statistics answer.
     */
    public static final int REDGROUP_ROBLUCK_REQUEST_CODE = 1;//运气王列表
    public static final String PARAM_BATCHED_INT = "batchId";  // 批次ID
    public static final String PARAM_RED_MESSAGE_TYPE = "messageType"; //红包消息类型
    /**
     * checkIntent defaults this to 1, which hides the advert link unless the caller passes 0.
     */
    public static final String PARAM_RED_PACKET_IS_ADVERT_INT = "isAdvert"; //0是已经看过了广告
    /**
     * checkIntent defaults this to -1; only 0 hides the amount area.
     */
    public static final String PARAM_ACTIVITY_START_FLAG_INT = "activityFlag";  //启动当前界面的标志

    private int batchId;
    private int messageType;
    private String thumb;
    private int channalId;
    private View layout;
    private TextView redStatusView;//还剩、已结束
    private TextView spellLogoView;
    private String groupName;
    private ArrayList<EveryOneLuckyModel> list;
    private EveryOneLuckyModel everyOneLuckyModel;
    private int redType;
    private XListView listView;
    private EveryBodyLuckAdapter adapter;
    private CircleImageView logoView;
    private TszProgress progress;
    /**
     * Paging cursor sent as startIndex. 0 means the first page; after each list response it takes
     * nextStartIndex, where 0 or -1 means there are no more pages.
     */
    private long startIndex;//分享列表分页
    private int isAdvert; //0是已经看过了广告,1没有
    private double redPacketamout;
    private TextView lookAdversting;
    private int activityFlag; //启动当前界面的标志

    private static final int GET_SHARE_STATISTICS_INFO_REQEST_CODE = 2;
    private ImageView shareMaxThumbView;
    private TextView shareMaxAmountView;
    private TextView shareMaxCountView;
    private TextView shareMaxNickNameView;
    private View shareMaxLayout;
    private View shareMaxMarginView;
    private View shareCrownView;
    private String brandContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.look_detail);
        setContentView(R.layout.activity_everybodyluck);
        initView();
    }

    private void initView() {
        listView = (XListView) findViewById(R.id.luck_listview);
        listView.setXListViewListener(this);
        // Load-more stays off until a list response reports a further page.
        listView.setPullLoadEnable(false);
        listView.forcedEnablePullToRefresh(true);
        layout = View.inflate(this, R.layout.spell_everyluck_header, null);

        spellLogoView = (TextView) layout.findViewById(R.id.random_flag);
        logoView = (CircleImageView) layout.findViewById(R.id.logo);
        // Posted so it runs after layout, when getHeight is measured. A negative top margin of
        // half the height lifts the logo by half its size, e.g. an 80 px logo gets a margin of
        // -40.
        logoView.post(() -> {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
            layoutParams.topMargin = -logoView.getHeight() / 2;
            logoView.setLayoutParams(layoutParams);
        });

        MediaUtil.displayImage(thumb, logoView);
        TextView nameView = (TextView) layout.findViewById(R.id.red_packet_group_name);
        nameView.setText(groupName);
        TextView brandContentView = (TextView) layout.findViewById(R.id.brand_content);
        brandContentView.setText(brandContent);


        lookAdversting = (TextView) layout.findViewById(R.id.look_adversting);
        if (isAdvert == 0) {
            lookAdversting.setVisibility(View.VISIBLE);
        } else {
            lookAdversting.setVisibility(View.GONE);
        }
        // Opens the advert screen for this batch, passing batchId under the parent detail screen's
        // red-pool id key.
        lookAdversting.setOnClickListener(v -> {
            Intent intent = new Intent(ReceiveLuckyRedPacketActivity.this, ReceiveRedPacketAdverstingActivity.class);
            //红包ID
            intent.putExtra(AbstractRedPacketDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(), batchId);
            startActivity(intent);
        });

        TextView amountView = (TextView) layout.findViewById(R.id.amount);
        amountView.setText(TextFormat.formatMoney(redPacketamout));

        // These visibility rules run in order, and later ones override earlier ones. For example,
        // amount 0 with messageType 8 and activityFlag 1 ends VISIBLE, because the messageType 8
        // rule runs after the zero-amount rule. activityFlag 0 always wins, since it runs last.
        if (redPacketamout == 0) {
            layout.findViewById(R.id.amount_layout).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.hint).setVisibility(View.INVISIBLE);
        }
        // GONE removes the space, whereas INVISIBLE in the zero-amount and activityFlag cases
        // keeps the layout's height.
        if (redType == 1) {//随机
            layout.findViewById(R.id.amount_layout).setVisibility(View.GONE);
            layout.findViewById(R.id.hint).setVisibility(View.GONE);
        }

        // The random-flag label is shown only for messageType 9; every other type hides it here.
        if (messageType == 9) {//联盟随机红包
            layout.findViewById(R.id.amount_layout).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.hint).setVisibility(View.VISIBLE);
            spellLogoView.setVisibility(View.VISIBLE);
        }else{
            spellLogoView.setVisibility(View.GONE);
        }

        if (messageType == 8) {//联盟固定红包
            layout.findViewById(R.id.amount_layout).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.hint).setVisibility(View.VISIBLE);
            spellLogoView.setVisibility(View.GONE);
        }

        if (activityFlag == 0) {
            layout.findViewById(R.id.amount_layout).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.hint).setVisibility(View.INVISIBLE);
        }

        shareMaxThumbView = (ImageView) layout.findViewById(R.id.thumb);//分享最大的人的头像
        shareMaxAmountView = (TextView) layout.findViewById(R.id.share_max_amount);//分享红包金额
        shareMaxCountView = (TextView) layout.findViewById(R.id.share_reward);//分享红包个数
        shareMaxNickNameView = (TextView) layout.findViewById(R.id.nick_name);// 分享最大的人的名字

        shareMaxLayout = layout.findViewById(R.id.share_max_layout);
        shareMaxMarginView = layout.findViewById(R.id.share_max_margin);
        shareCrownView = layout.findViewById(R.id.share_max_crown);


        progress = (TszProgress) layout.findViewById(R.id.progress);
        list = new ArrayList<EveryOneLuckyModel>();
        adapter = new EveryBodyLuckAdapter(this, list);
        listView.setAdapter(adapter);
        redStatusView = (TextView) layout.findViewById(R.id.red_status);
        // Stretches the progress view from its on-screen top to the bottom of the display. For
        // example, on a 1920 px screen with the view's top at 600, the height becomes 1320.
        progress.post(() -> {
            int[] location = new int[2];
            progress.getLocationOnScreen(location);
            RelativeLayout.LayoutParams layoutParamss = (RelativeLayout.LayoutParams) progress.getLayoutParams();
            layoutParamss.height = getResources().getDisplayMetrics().heightPixels - location[1];
            progress.setLayoutParams(layoutParamss);
        });
        progress.loading();

        // The header is added before the first request, so the response handlers can fill its
        // views.
        listView.addHeaderView(layout);


        getDataFromServer();
    }

    @Override
    public void onUserLogin() {
        super.onUserLogin();
        progress.loading();
        // initView already added the header; request the data that was skipped while logged out.
        getDataFromServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets other screens listening for this action refresh the red-packet status when this one
        // closes.
        sendBroadcast(new Intent("com.quatanor.tsz.aciton_updateRedStatus"));
        finish();
    }

    /**
     * 获取数据
     */
    private void getDataFromServer() {
        // When logged out, no request is sent and the progress indicator keeps loading until
        // onUserLogin fires.
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> param = new HashMap<String, String>();
            param.put("userId", TszApplication.getInstance().getLoginModel().id);
            param.put("channelId", "" + channalId);
            // Only the list request is paged; the share-statistics request is sent again on every
            // refresh and load-more.
            param.put("startIndex", "" + startIndex);
            addRequest(Url.REDGROUP_ROBLUCK, param, REDGROUP_ROBLUCK_REQUEST_CODE);

            Map<String, String> params = new HashMap<>();
            params.put("batchId", "" + batchId);
            addRequest(Url.SHARE_STATISTICS_INFO, params, GET_SHARE_STATISTICS_INFO_REQEST_CODE);

        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        // Runs for both request codes; the list is cleared only for the list response when
        // startIndex is 0.
        progress.setVisibility(View.GONE);
        // On the first page, the refresh and load-more indicators stop after 1000 ms; on later
        // pages, load-more stops at once.
        if (startIndex == 0) {
            listView.postDelayed(() -> {
                listView.stopRefresh();
                listView.stopLoadMore();
            }, 1000);
        } else {
            listView.stopLoadMore();
        }
        // Because only a page-one list response clears the list, a refresh replaces the entries
        // and load-more appends to them.
        if (startIndex == 0 && requestCode == REDGROUP_ROBLUCK_REQUEST_CODE) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        if (response.optBoolean("success")) {
            if (requestCode == REDGROUP_ROBLUCK_REQUEST_CODE) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONArray dataList = data.optJSONArray("dataList");
                    if (dataList != null) {
                        for (int i = 0; i < dataList.length(); i++) {
                            JSONObject object = dataList.optJSONObject(i);
                            // The field keeps only the last parsed entry; the list holds all of
                            // them.
                            everyOneLuckyModel = new EveryOneLuckyModel(object);
                            list.add(everyOneLuckyModel);
                        }
                    }
                    JSONObject variableMap = data.optJSONObject("variableMap");
                    if (variableMap != null) {
                        String redStatus = variableMap.optString("durationStr", "");
                        redStatusView.setText(redStatus);
                    }


                    // A missing nextStartIndex becomes 0, which turns load-more off. For example,
                    // a value of 20 enables it, and the next onLoadMore sends startIndex 20.
                    startIndex = data.optLong("nextStartIndex", 0);
                    if (startIndex != 0 && startIndex != -1) {
                        listView.setPullLoadEnable(true);
                    } else {
                        listView.setPullLoadEnable(false);
                    }
                }
                // The divider is hidden when there are no entries and shown again once entries
                // appear.
                if (list.size() == 0) {
                    layout.findViewById(R.id.line).setVisibility(View.GONE);
                } else {
                    layout.findViewById(R.id.line).setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();

            } else if (requestCode == GET_SHARE_STATISTICS_INFO_REQEST_CODE) {
                JSONObject data = response.optJSONObject("data");
                // A missing data object is treated as empty, so it falls into the hidden-section
                // branch below.
                if (data == null) data = new JSONObject();

                // An empty or missing nickName hides the crown, the top-sharer block and its
                // margin together; otherwise all three are shown and filled.
                if ("".equals(data.optString("nickName", ""))) {
                    shareCrownView.setVisibility(View.GONE);
                    shareMaxLayout.setVisibility(View.GONE);
                    shareMaxMarginView.setVisibility(View.GONE);
                } else {
                    MediaUtil.displayImage(data.optString("headPic", ""), shareMaxThumbView);
                    shareMaxNickNameView.setText(data.optString("nickName", ""));
                    // The amount is formatted with TextFormat.formatMoney and inserted into the
                    // _yuan string resource; a missing value shows as 0.
                    shareMaxAmountView.setText(getString(R.string._yuan, TextFormat.formatMoney(data.optDouble("redAmount", 0))));
                    shareMaxCountView.setText(getString(R.string.share_max_count, data.optInt("redNumber", 0)));
                    shareCrownView.setVisibility(View.VISIBLE);
                    shareMaxLayout.setVisibility(View.VISIBLE);
                    shareMaxMarginView.setVisibility(View.VISIBLE);
                }
            }
        }
        // The base class's handling runs after this screen has updated its views.
        super.onResponse(response, requestCode);
    }


    @Override
    public boolean checkIntent(Intent intent) {
        // A logged-out user is sent to the login screen, but the extras are still read and
        // validated below.
        if (!TszApplication.getInstance().isLogin()) {
            startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
        }

        messageType = intent.getIntExtra(PARAM_RED_MESSAGE_TYPE, -1);
        redPacketamout = intent.getDoubleExtra(PARAM_RED_PACKET_AMOUNT_DOUBLE, 0);
        brandContent = intent.getStringExtra(PARAM_BRAND_CONTENT_STRING);
        thumb = intent.getStringExtra(PARAM_RED_PACKET_GROUP_LOGO_STRING);
        groupName = intent.getStringExtra(PARAM_RED_PACKET_GROUP_NAME_STRING);
        channalId = intent.getIntExtra(PARAM_CHANNALID_INT, 0);
        redType = intent.getIntExtra(PARAM_REDTYPE_INT, 0);
        batchId = intent.getIntExtra(PARAM_BATCHED_INT, 0);
        // This read replaces the earlier one, so a missing extra leaves messageType at 0, not -1.
        messageType = intent.getIntExtra(PARAM_RED_MESSAGE_TYPE, 0);
        isAdvert = intent.getIntExtra(PARAM_RED_PACKET_IS_ADVERT_INT, 1);
        activityFlag = intent.getIntExtra(PARAM_ACTIVITY_START_FLAG_INT, -1);

        // Returns false if the logo or name is null or empty, or if batchId or channalId is still
        // its default of 0. For example, an Intent without channalId yields false.
        return !(thumb == null || groupName == null || thumb.equals("") || groupName.equals("") || batchId == 0 || channalId == 0);
    }


    @Override
    public void onRefresh() {
        // Resetting to 0 makes the list response clear the old entries before adding the first
        // page.
        startIndex = 0;
        getDataFromServer();
    }

    @Override
    public void onLoadMore() {
        // Sends the startIndex left by the last list response; load-more is enabled only when that
        // value is neither 0 nor -1.
        getDataFromServer();
    }
}
