/*
 * Shows a red packet group's header (logo, name, brand text, amount) above a paged list of
 * participant luck entries, plus a panel for the top sharer. checkIntent fills the fields that
 * initView copies into the header. getDataFromServer then sends two requests together, but only
 * when a user is logged in: the paged list keyed by startIndex, and share statistics keyed by
 * batchId. onResponse routes each reply by request code. List replies append entries to the
 * adapter-backed list and move startIndex forward, which also turns pull-to-load on or off.
 * onRefresh resets startIndex to 0, while onLoadMore reuses the stored value.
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
 * 功能描述：红包群所有参与者红包运气统计页，页面同时负责处理列表分页逻辑
 */
public class ReceiveRedPacketEveryLuckyActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Request code for the share statistics call; it differs from REDGROUP_ROBLUCK_REQUEST_CODE
     * (1) so onResponse can tell the two replies apart.
     */
    private static final int GET_SHARE_STATISTICS_INFO_REQEST_CODE = 2;

    /**
     * Intent extra keys read in checkIntent; the suffix names the getXxxExtra type used to read
     * each one.
     */
    public static final String PARAM_RED_MESSAGE_TYPE = "messageType";
    public static final String PARAM_RED_PACKET_AMOUNT_DOUBLE = "redPacketAmount";
    public static final String PARAM_BRAND_CONTENT_STRING = "brandContent";
    public static final String PARAM_RED_PACKET_GROUP_LOGO_STRING = "redPacketGroupLogo";
    public static final String PARAM_RED_PACKET_GROUP_NAME_STRING = "redPacketGroupName";
    public static final String PARAN_GROUP_ID_INT = "groupId";
    public static final int REDGROUP_ROBLUCK_REQUEST_CODE = 0x01;
    public static final String PARAM_REDTYPE_INT = "redType";
    public static final String PARAM_BATCHED_INT = "batchId";
    public static final String PARAM_CHANNALID_INT = "channalId";
    public static final String PARAM_PRIVATE_MSG_RED_ACTIVITY_ID_INT = "activityId";
    public static final String PARAM_RED_IS_ADVERT_INT = "isAdvert";
    public static final String PARAM_RED_PACKET_GROUP_NEWS_CONTENT = "newsContent";

    private int messageType;
    private double redPacketamout;
    private String brandContent;
    private String groupName;
    private String thumb;
    private int groupId;
    private int batchId;
    private View layout;
    private EveryBodyLuckAdapter adapter;
    private ArrayList<EveryOneLuckyModel> list;
    private XListView listView;
    private CircleImageView logoView;
    private TextView redStatusView;
    private int channalId;
    private TszProgress progress;
    /**
     * Paging cursor sent as startIndex; 0 requests the first page, and it is replaced by the
     * server's nextStartIndex after every list reply.
     */
    private long startIndex;
    private int redType;
    private int isAdvert;
    private TextView shareMaxAmountView;
    private TextView shareMaxCountView;
    private View shareCrownView;
    private View shareMaxLayout;
    private View shareMaxMarginView;
    private TextView shareMaxNickNameView;
    private ImageView shareMaxThumbView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.envelope_details);
        setContentView(R.layout.activity_everybodyluck);
        initView();
    }

    private void initView() {
        listView = (XListView) findViewById(R.id.luck_listview);
        listView.setXListViewListener(this);
        // Load-more stays off until a list reply reports a further page.
        listView.setPullLoadEnable(false);
        listView.forcedEnablePullToRefresh(true);
        //初始化头部
        layout = View.inflate(this, R.layout.everyluck_header, null);
        logoView = (CircleImageView) layout.findViewById(R.id.logo);
        // Runs after layout so the real height is known; a negative top margin of half the height
        // lifts the logo to overlap the edge above, e.g. height 120px gives topMargin -60.
        logoView.post(() -> {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
            params.topMargin = -logoView.getHeight() / 2;
            logoView.setLayoutParams(params);
        });
        // The header values here come from the fields checkIntent read from the intent.
        MediaUtil.displayImage(thumb, logoView);
        TextView nameView = (TextView) layout.findViewById(R.id.red_packet_group_name);
        nameView.setText(groupName);
        TextView brandContentView = (TextView) layout.findViewById(R.id.brand_content);
        brandContentView.setText(brandContent);
        brandContentView.setText(brandContent);
        // The last call wins.
        brandContentView.setText(brandContent);
        TextView lookAdversting = (TextView) layout.findViewById(R.id.look_adversting);
        lookAdversting.setOnClickListener(view -> {
            Intent intent = new Intent(ReceiveRedPacketEveryLuckyActivity.this, ReceiveRedPacketAdverstingActivity.class);
            // The advert page receives this packet's batchId under the pool id key.
            intent.putExtra(AbstractRedPacketDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(), batchId);
            startActivity(intent);
        });
        TextView amountView = (TextView) layout.findViewById(R.id.amount);
        amountView.setText(TextFormat.formatMoney(redPacketamout));
        //红包金额为0时隐藏金额信息
        if (redPacketamout == 0) {
            layout.findViewById(R.id.amount_layout).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.hint).setVisibility(View.INVISIBLE);
        }
        //红包类型为1时移除金额信息
        if (redType == 1) {
            layout.findViewById(R.id.amount_layout).setVisibility(View.GONE);
            layout.findViewById(R.id.hint).setVisibility(View.GONE);
        }

        shareMaxThumbView = (ImageView) layout.findViewById(R.id.thumb);
        shareMaxAmountView = (TextView) layout.findViewById(R.id.share_max_amount);
        shareMaxCountView = (TextView) layout.findViewById(R.id.share_reward);
        shareMaxNickNameView = (TextView) layout.findViewById(R.id.nick_name);
        shareMaxLayout = layout.findViewById(R.id.share_max_layout);
        shareMaxMarginView = layout.findViewById(R.id.share_max_margin);
        shareCrownView = layout.findViewById(R.id.share_max_crown);

        // The loading view sits inside the list header, not over the whole screen.
        progress = (TszProgress) layout.findViewById(R.id.progress);
        list = new ArrayList<>();
        adapter = new EveryBodyLuckAdapter(this, list);
        listView.setAdapter(adapter);
        redStatusView = (TextView) layout.findViewById(R.id.red_status);
        // Stretches the loader from its on-screen top to the bottom of the display, e.g. a 1920px
        // display with the loader at y=600 gives height 1320.
        progress.post(() -> {
            int[] location = new int[2];
            progress.getLocationOnScreen(location);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progress.getLayoutParams();
            params.height = getResources().getDisplayMetrics().heightPixels - location[1];
            progress.setLayoutParams(params);
        });
        progress.loading();
        listView.addHeaderView(layout);
        getDataFromServer();
    }

    @Override
    public void onUserLogin() {
        super.onUserLogin();
        progress.loading();
        getDataFromServer();
    }

    /**
     * 从服务器获取
     */
    private void getDataFromServer() {
        // When not logged in, nothing is requested and the loader keeps showing until onUserLogin
        // runs.
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> param = new HashMap<>();
            param.put("userId", TszApplication.getInstance().getLoginModel().id);
            param.put("channelId", channalId + "");
            param.put("startIndex", startIndex + "");
            // Both requests go out at once, so replies may arrive in either order; onResponse
            // handles each by its request code.
            addRequest(Url.REDGROUP_ROBLUCK, param, REDGROUP_ROBLUCK_REQUEST_CODE);

            Map<String, String> param2 = new HashMap<>();

            param2.put("batchId", batchId + "");
            addRequest(Url.SHARE_STATISTICS_INFO, param2, GET_SHARE_STATISTICS_INFO_REQEST_CODE);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {

        // Every reply hides the loader, whichever request it answers and whether or not it
        // succeeded.
        progress.setVisibility(View.GONE);
        // startIndex is read at reply time, so a share reply that arrives after a list reply has
        // advanced the cursor takes the later-page branch. First-page replies stop refresh and
        // load-more after 1000 ms.
        if (startIndex == 0) {
            listView.postDelayed(() -> {
                listView.stopRefresh();
                listView.stopLoadMore();
            }, 1000);
        } else {
            listView.stopLoadMore();
        }
        // Only a successful first-page list response replaces the list.
        if (startIndex == 0 && requestCode == REDGROUP_ROBLUCK_REQUEST_CODE && response.optBoolean("success")) {
            list.clear();
        }
        // Failed replies skip all parsing but still reach super.onResponse at the end.
        if (response.optBoolean("success")) {
            if (requestCode == REDGROUP_ROBLUCK_REQUEST_CODE) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONArray dataList = data.optJSONArray("dataList");
                    if (dataList != null) {
                        for (int i = 0; i < dataList.length(); i++) {
                            JSONObject object = dataList.optJSONObject(i);
                            // One model per array element, appended in server order after any
                            // entries from earlier pages.
                            EveryOneLuckyModel everyOneLuckyModel = new EveryOneLuckyModel(object);
                            list.add(everyOneLuckyModel);
                        }
                    }
                    JSONObject variableMap = data.optJSONObject("variableMap");
                    if (variableMap != null) {
                        redStatusView.setText(variableMap.optString("durationStr", ""));
                    }
                    //下一次请求起始位置，0 或者 -1 表示已经拉完了，停止上拉
                    startIndex = data.optLong("nextStartIndex", 0);
                    if (startIndex == 0 || startIndex == -1) {
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }
                }
                // Hides the divider when there are no entries and shows it again once entries
                // arrive.
                if (list.size() == 0) {
                    layout.findViewById(R.id.line).setVisibility(View.GONE);
                } else {
                    layout.findViewById(R.id.line).setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            } else if (requestCode == GET_SHARE_STATISTICS_INFO_REQEST_CODE) {
                JSONObject data = response.optJSONObject("data");
                // A missing data object becomes empty, so the nickName check below falls into the
                // hide branch.
                if (data == null) data = new JSONObject();

                // An empty or missing nickName hides the crown, the panel and its spacer;
                // otherwise all three are filled and shown.
                if ("".equals(data.optString("nickName", ""))) {
                    shareCrownView.setVisibility(View.GONE);
                    shareMaxLayout.setVisibility(View.GONE);
                    shareMaxMarginView.setVisibility(View.GONE);
                } else {
                    MediaUtil.displayImage(data.optString("headPic", ""), shareMaxThumbView);
                    shareMaxNickNameView.setText(data.optString("nickName", ""));
                    // Missing redAmount or redNumber show as 0 in the formatted strings.
                    shareMaxAmountView.setText(getString(R.string._yuan, TextFormat.formatMoney
                            (data.optDouble("redAmount", 0))));
                    shareMaxCountView.setText(getString(R.string.share_max_count, data.optInt("redNumber", 0)));
                    shareCrownView.setVisibility(View.VISIBLE);
                    shareMaxLayout.setVisibility(View.VISIBLE);
                    shareMaxMarginView.setVisibility(View.VISIBLE);
                }


            }
        }
        // The base class receives every reply last, after this class's handling.
        super.onResponse(response, requestCode);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Opens the login page without stopping; the extras are still read, and the return value
        // depends only on them.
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
        messageType = intent.getIntExtra(PARAM_RED_MESSAGE_TYPE, 0);
        isAdvert = intent.getIntExtra(PARAM_RED_IS_ADVERT_INT, 1);
        groupId = intent.getIntExtra(PARAN_GROUP_ID_INT, 0);
        // Returns false when the logo or group name is null or empty, or batchId is 0 (for
        // example, when the batch extra is missing); otherwise returns true.
        if (thumb == null || thumb.equals("") || groupName == null || groupName.equals("") || batchId == 0) return false;
        return true;
    }

    @Override
    public void onRefresh() {
        // With the cursor back at 0, a successful list reply clears the old entries before adding
        // the new ones.
        startIndex = 0;
        getDataFromServer();
    }

    @Override
    public void onLoadMore() {
        // Uses the cursor from the last list reply; load-more is only enabled when that cursor was
        // neither 0 nor -1.
        getDataFromServer();
    }
}
