/*
 * Shows one group's share-reward red packets as a paged list and opens a packet when its bubble is
 * tapped. checkIntent reads the group owner id and group id, and onCreate builds the list, starts
 * the first fetch and registers a receiver that reloads from the first page. Each response passes
 * through onResponse, which merges the page into mList and moves startIndex to the server's
 * nextStartIndex. A tap opens a popup, and a state-0 close removes the row, updates the local chat
 * record and starts the detail activity. The receiver registered in onCreate is released in
 * onDestroy.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.database.ChatRecordDBHelper;
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.model.ShareAwardListModel;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedGroupChatDetailActivity;
import com.quatanor.tsz.redpacketgroup.fight.RecieveRedChatPopuwindow;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.RoundRectImageView;
import extra.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareAwardListActivity extends BaseActivity {
    /**
     * 所属群主Id
     */
    private long groupUserId;
    /**
     * 群主所属群Id
     */
    private int groupId;
    private XListView mListView;
    private ShareAwardListAdapter mAdapter;
    /**
     * Paging cursor sent as "startIndex". A value of 0 means the next response replaces the list,
     * and after each successful response it holds the server's nextStartIndex, where -1 marks the
     * end.
     */
    private int startIndex;
    /**
     * Tags the list HTTP request in onResponse and is also the request code for starting the
     * detail activity.
     */
    private static final int SHARE_AWARD_LIST_REQUST_CODE = 0X01;
    private static final int SHARE_AWARD_ROBBED_REQUST_CODE = SHARE_AWARD_LIST_REQUST_CODE + 1;
    /**
     * Backs the adapter directly, so every change to it must be followed by notifyDataSetChanged.
     */
    private ArrayList<ShareAwardListModel> mList;
    private ChatRecordDBHelper mChatRecordDBHelper;
    private RecieveRedChatPopuwindow mReceiveOpenRedPopuwindow;
    /**
     * 打开分享有礼广播
     */
    public static final String ACTION_UPDATA_SHARE_AWARD_LIST_SUCCESS = "com.quatanor.tsz.aciton_updateShareList";
    public static final String PARAM_GROUP_USER_ID_LONG = "groupUserId";
    public static final String PARAM_GROUP_ID_INT = "groupId";
    /**
     * Written in getView with the first row's time header height once that view is laid out.
     */
    public int height;
    /**
     * Parses createTime strings for the header rules in getView. It is built in initView, before
     * any row can be bound.
     */
    private SimpleDateFormat format;
    private BroadcastReceiver mUpdateShareReceiver;
    /**
     * Passed unchanged to the detail activity as "shareAwardActivityId".
     */
    private int activityFlagId = 2;
    @Override
    public boolean checkIntent(Intent intent) {
        // Both extras default to 0 when absent, so a missing extra and an explicit 0 are treated
        // alike.
        groupUserId = intent.getLongExtra(PARAM_GROUP_USER_ID_LONG, 0L);
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INT, 0);

        // Rejects the intent unless both ids are non-zero. For example, groupId 5 with no
        // groupUserId returns false.
        return (groupId != 0 && groupUserId != 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.share_award_red_packet));
        setContentView(R.layout.activity_share_award_red);
        // Scopes the local chat records to the logged-in user's id, so a login model must exist at
        // this point.
        mChatRecordDBHelper = new ChatRecordDBHelper(this, TszApplication.getInstance().getLoginModel().id);
        mList = new ArrayList<ShareAwardListModel>();
        initView();
        // Shows the loading state and posts the list listener's onRefresh, which issues the first
        // fetch; later data arrives on a pull or on the update broadcast.
        mListView.loading();
        // Resetting startIndex before fetching makes onResponse clear the list, so the broadcast
        // reloads the first page instead of appending.
        mUpdateShareReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startIndex = 0;
                getShareAwardListRequest();
            }
        };
        registerReceiver(mUpdateShareReceiver, new IntentFilter(ACTION_UPDATA_SHARE_AWARD_LIST_SUCCESS));
    }

    private void initView() {
        mListView = (XListView) findViewById(R.id.share_award_list);
        mAdapter = new ShareAwardListAdapter();
        mListView.setAdapter(mAdapter);
        // With load-more off, the pull gesture is what fetches further pages. onRefresh sends the
        // current startIndex, which is 0 only for the first fetch or after the broadcast.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                getShareAwardListRequest();
            }

            @Override
            public void onLoadMore() {
                getShareAwardListRequest();
            }
        });
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.CHINA);
    }
    private void getShareAwardListRequest() {
        // When no user is logged in, nothing is sent and onResponse is not reached from this call.
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> param = new HashMap<>();
            param.put("userId", TszApplication.getInstance().getLoginModel().id);
            param.put("groupUserId", groupUserId + "");
            param.put("groupId", groupId + "");
            param.put("startIndex", startIndex + "");
            // The JSON reply comes back through onResponse with SHARE_AWARD_LIST_REQUST_CODE.
            addRequest(Url.LOOK_SHARE_LIST_REQUST, param, SHARE_AWARD_LIST_REQUST_CODE);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case SHARE_AWARD_LIST_REQUST_CODE:
                if (response.optBoolean("success")) {
                    // Ends the pull header one second after a successful response. On failure this
                    // call is skipped.
                    mListView.postDelayed(() -> mListView.stopRefresh(), 1000);
                    JSONObject dataJson = response.optJSONObject("data");
                    JSONArray dataList = dataJson.optJSONArray("dataList");
                    // The first page replaces the contents and later pages append. Example: the
                    // first reply has 20 items and nextStartIndex 20, and the next pull sends 20
                    // and appends its items.
                    if (startIndex == 0) {
                        mList.clear();
                    }
                    for (int i = 0; i < dataList.length(); i++) {
                        mList.add(new ShareAwardListModel(dataList.optJSONObject(i)));
                    }
                    // optInt yields 0 when the key is absent, so the next fetch would start over
                    // and clear the list.
                    startIndex = dataJson.optInt("nextStartIndex");
                    // -1 means no further pages, so the pull gesture is turned off until a later
                    // response re-enables it.
                    if (startIndex == -1) {
                        mListView.setPullRefreshEnable(false);
                    } else {
                        mListView.setPullRefreshEnable(true);
                    }
                    mAdapter.notifyDataSetChanged();
                    // For lists of up to 20 rows, the view jumps to the last row after layout,
                    // giving a chat-style bottom anchor. Example: 15 rows selects position 14.
                    // Longer lists keep their current position.
                    if (mList.size() <= 20) {
                        mListView.post(() -> {
                            mListView.setSelection(mListView.getCount() - 1);
                        });
                    }
                }
                // Runs whether or not the response succeeded.
                mListView.updateStatus(R.string.activity_share_award);
                break;
            case SHARE_AWARD_ROBBED_REQUST_CODE:
                if (response != null && response.optBoolean("success")) {
                    JSONObject result = response.optJSONObject("data");
                }
                break;
        }
        super.onResponse(response, requestCode);
    }

    @Override
    protected void onBackButtonClicked(View v) {
        // Sends the red-status update action before closing. This happens only on this back-button
        // path.
        sendBroadcast(new Intent("com.quatanor.tsz.aciton_updateRedStatus"));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver is not leaked after the
        // activity is gone.
        unregisterReceiver(mUpdateShareReceiver);
    }

    /**
     * Reads mList live and also handles clicks on every row's red-envelope bubble. The row's model
     * reaches the click handler through the bubble's tag.
     */
    class ShareAwardListAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when onClick removes a row.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The bubble click listener is attached once per inflated view, while per-row data is
            // rebound on every call because views are recycled.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(ShareAwardListActivity.this, R.layout.item_share_award_red, null);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.thumbView = (RoundRectImageView) convertView.findViewById(R.id.thumb);
                holder.redEnvelopeView = (RelativeLayout) convertView.findViewById(R.id.red_envelope_bubble);
                holder.redEnvelopeView.setOnClickListener(this);
                holder.shareRedView = (RelativeLayout) convertView.findViewById(R.id.message_type11_layout);
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
                holder.awardRedView = (TextView) convertView.findViewById(R.id.award_red);
                holder.statusView = (TextView) convertView.findViewById(R.id.status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ShareAwardListModel shareAwardListModel = mList.get(position);
            // Re-tagged on every bind so that a recycled bubble reports the model it currently
            // shows.
            holder.redEnvelopeView.setTag(shareAwardListModel);
            // The first row always shows its time header.
            if (position == 0) {
                holder.timeView.setText(TextFormat.formatChatTime(shareAwardListModel.createTime));
                holder.timeView.setVisibility(View.VISIBLE);
                holder.timeView.post(() -> {
                    height = holder.timeView.getHeight();
                });
            } else {
                Date curTime = null;
                Date preDate = null;
                try {
                    // If either timestamp fails to parse, both dates cannot be used and the header
                    // is hidden below.
                    curTime = format.parse(mList.get(position).createTime);
                    preDate = format.parse(mList.get(position - 1).createTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (curTime != null && preDate != null) {
                    Calendar curCal = Calendar.getInstance();
                    curCal.setTime(curTime);
                    Calendar preCal = Calendar.getInstance();
                    preCal.setTime(preDate);
                    // Compares today's calendar day with the row's, across months and years.
                    // Example: today 15, row 14 gives a difference of 1, so the 5-minute rule
                    // applies.
                    int curDayOfMonth = TextFormat.localDay(Calendar.getInstance());
                    int dayOfMonth = TextFormat.localDay(curCal);
                    if (Math.abs(curDayOfMonth - dayOfMonth) <= 2) {
                        // For recent rows, a header appears when the gap to the previous row
                        // exceeds 300000 ms. Example: 10:00:00 then 10:06:00 is 360000 ms, so the
                        // header shows, while 10:04:00 hides it.
                        if ((curTime.getTime() - preDate.getTime()) > 5 * 60 * 1000) {
                            holder.timeView.setVisibility(View.VISIBLE);
                            holder.timeView.setText(TextFormat.formatChatTime(shareAwardListModel.createTime));
                        } else {
                            holder.timeView.setVisibility(View.GONE);
                        }
                    } else {
                        int preDayOfMonth = TextFormat.localDay(preCal);
                        // For older rows a header appears only when the calendar day changes from
                        // the previous row.
                        if (dayOfMonth != preDayOfMonth) {
                            holder.timeView.setVisibility(View.VISIBLE);
                            holder.timeView.setText(TextFormat.formatChatTime(shareAwardListModel.createTime));
                        } else {
                            //根据最后一条同组群信息不显示时间
                            holder.timeView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.timeView.setVisibility(View.GONE);

                }
            }
            // Forced visible on every bind because recycled views could carry other states.
            holder.awardRedView.setVisibility(View.VISIBLE);
            holder.shareRedView.setVisibility(View.VISIBLE);
            // The brand text is shortened by formatNickName with a limit of 15.
            holder.nameView.setText(
                    TextFormat.formatNickName(shareAwardListModel.brandContent, 15));
            holder.contentView.setText(shareAwardListModel.extensionSub);
            MediaUtil.displayImage(shareAwardListModel.headPic, holder.thumbView);
            // Every row shows the same receive label, whatever the model's redState.
            holder.statusView.setText(getResources().getString(R.string.receive_red_packet));
            holder.awardRedView.setText(
                    getResources().getString(R.string.share_red_num, shareAwardListModel.batchIndex));
            return convertView;
        }


        /**
         * 打开分享有礼红包详情页
         */
        private void ReceiveShareRedGroupRequest(ShareAwardListModel model, double amout,
                                                 RedPacketGroupModel redPacketGroupModel, int optionTime,
                                                 int activityFlagId) {

            // Carries the opened amount, occupy time, row model, group message model and the
            // red-pool id taken from batchId. The only caller here passes null for the group
            // message model.
            Intent intent = new Intent(ShareAwardListActivity.this, ReceiveRedGroupChatDetailActivity.class);
            intent.putExtra("amout", amout);
            intent.putExtra("occupyTime", optionTime);
            intent.putExtra("shareAwardModel", model);
            intent.putExtra("groupMessageModelSerializable", redPacketGroupModel);
            intent.putExtra("shareAwardActivityId", activityFlagId);
            intent.putExtra(AbstractRedPacketDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(),
                    model.batchId);
            startActivityForResult(intent, SHARE_AWARD_LIST_REQUST_CODE);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.red_envelope_bubble:
                    // The model set as the tag in getView identifies which row was tapped.
                    final ShareAwardListModel shareAwardListModel = (ShareAwardListModel) view.getTag();
                    // A new popup is built for each tap and kept in the field so the open callback
                    // can reach its fightingView and animation.
                    mReceiveOpenRedPopuwindow = new RecieveRedChatPopuwindow(ShareAwardListActivity.this);
                    mReceiveOpenRedPopuwindow.setReceiveOpenList(
                            new RecieveRedChatPopuwindow.ReceiveRedPacketOpenListen() {
                                @Override
                                public void open() {
                                    mReceiveOpenRedPopuwindow.fightingView.startAnimation(
                                            mReceiveOpenRedPopuwindow.startFightAnimation);
                                }

                                @Override
                                public void closed(int state, double amout, int optionTime, int local) {
                                    // State 0 is the only outcome handled. It records state 3
                                    // locally, takes the row off the list, then opens the detail page.
                                    if (state == 0) {
                                        // ArrayList.remove matches by equals. The DB update still
                                        // uses the removed model, which stays reachable through
                                        // this final local.
                                        shareAwardListModel.redState = 3;
                                        mList.remove(shareAwardListModel);
                                        mAdapter.notifyDataSetChanged();
                                        mChatRecordDBHelper
                                                .updateMyAttetionGroupShareChatRecordRedState(
                                                        shareAwardListModel.redState, amout,
                                                        shareAwardListModel.redId,
                                                        4, groupId);
                                        ReceiveShareRedGroupRequest(shareAwardListModel, amout, null, optionTime,
                                                activityFlagId);
                                    }
                                }
                            });
                    // The popup receives the row's head picture, brand text, batch, channel and
                    // red ids, and this group's id, along with the literals 4 and 10. The same 4
                    // is also passed to the DB update above.
                    mReceiveOpenRedPopuwindow.show(shareAwardListModel.headPic,
                            shareAwardListModel.brandContent,
                            4,
                            shareAwardListModel.batchId,
                            shareAwardListModel.channelId,
                            shareAwardListModel.redId, groupId, 10);
                    break;
            }
        }


        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        class ViewHolder {
            private RelativeLayout shareRedView;
            private TextView contentView;
            private TextView statusView;
            private TextView awardRedView;

            private TextView timeView;
            private TextView nameView;
            private RoundRectImageView thumbView;
            private RelativeLayout redEnvelopeView;
        }
    }
}
