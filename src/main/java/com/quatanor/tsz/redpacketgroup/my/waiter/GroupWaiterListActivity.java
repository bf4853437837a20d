/*
 * Shows a paged list of private-chat conversations for a group's waiters, selected by a group id
 * and a group owner id taken from the launching intent. checkIntent reads those extras. initView
 * wires the XListView so that a refresh resets startIndex to 0 and every load calls
 * getDataFromServer, then calls loading() on the list. Each response either replaces the rows
 * (first page) or appends to them, in a list shared with PrivateLettersAdapter, and stores the
 * server's next offset in startIndex for the following load. Tapping a row opens ChatActivity in
 * waiter mode for that conversation.
 */
package com.quatanor.tsz.redpacketgroup.my.waiter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.PrivateLetterListModel;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.RoundRectImageView;
import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupWaiterListActivity extends BaseActivity {

    /**
     * Intent extra keys. The suffix names the type checkIntent reads each one with, so callers
     * must put an int, a long and a String respectively.
     */
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_GROUP_USER_ID_LONG = "groupUserId";
    public static final String PARAM_GROUP_NAME_STRING = "groupName";
    /**
     * Filled from the intent by checkIntent and passed to setTitle in onCreate.
     */
    private String groupName = "";
    private int groupId;//圈子id
    private long groupUserId;//圈主id
    private XListView listView;
    /**
     * Offset of the next page to request. 0 means the first page, and after each successful
     * response with a dataList it holds the server's nextStartIndex.
     */
    private int startIndex;
    private PrivateLettersAdapter adapter;
    /**
     * Same list object the adapter renders, so rows added or cleared here appear once
     * notifyDataSetChanged is called.
     */
    private ArrayList<PrivateLetterListModel> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiter_chat_list);
        setTitle(groupName);
        initView();
    }

    /**
     * Must run after setContentView, because it looks up the list view in the inflated layout.
     */
    private void initView() {
        listView = (XListView) findViewById(R.id.list_view);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Resetting the offset before delegating makes a refresh fetch page one again, and
                // the response handler then replaces the old rows instead of appending.
                startIndex = 0;
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getDataFromServer();
            }
        });
        // Load-more stays off until a response reports a further page.
        listView.setPullLoadEnable(false);
        list = new ArrayList<>();
        adapter = new PrivateLettersAdapter(this, list);
        listView.setAdapter(adapter);
        listView.loading();
    }

    /**
     * One handler serves both refresh and load-more. It tells them apart only by whether
     * startIndex is 0 when the response arrives.
     */
    private void getDataFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId + "");
        params.put("groupUserId", groupUserId + "");
        // startIndex is sent with the request to select the page, and the local clear-or-append
        // choice also depends on it.
        params.put("startIndex", startIndex + "");
        addRequest(Url.GET_MY_WAITER_LIST, params, 0, (response, requestCode) -> {
            // For the first page both indicators are stopped after a one-second delay. Later pages
            // stop only the load-more indicator, and at once.
            if (startIndex == 0) {
                listView.postDelayed(() -> {
                    listView.stopRefresh();//关闭刷新
                    listView.stopLoadMore();//关闭加载更多
                }, 1000);
            } else {
                listView.stopLoadMore();//关闭加载更多
            }
            if (response.optBoolean("success", false)) {
                // The clear must happen here, before startIndex is overwritten below, so a refresh
                // replaces the old rows instead of appending duplicates.
                if (startIndex == 0) {
                    list.clear();
                }
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONArray dataList = data.optJSONArray("dataList");
                    // When dataList is absent, no rows are added and both startIndex and the
                    // load-more state keep their previous values.
                    if (dataList != null) {
                        for (int i = 0; i < dataList.length(); i++) {
                            list.add(new PrivateLetterListModel(dataList.optJSONObject(i)));
                        }
                        // A missing nextStartIndex counts as 0. Example: a reply with
                        // nextStartIndex 20 sets startIndex to 20 and enables load-more, so the
                        // next pull sends startIndex 20; a reply with 0 or -1 turns load-more off.
                        startIndex = data.optInt("nextStartIndex", 0);
                        if (startIndex == 0 || startIndex == -1) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
            // Runs whether or not the request succeeded, so the list status is updated after every
            // response.
            listView.updateStatus();
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        groupUserId = intent.getLongExtra(PARAM_GROUP_USER_ID_LONG, 0);
        groupName = intent.getStringExtra(PARAM_GROUP_NAME_STRING);
        return !(groupId == 0 || groupUserId == 0);
    }

    /**
     * Renders each conversation as a row with avatar, nickname, last message, time and unread
     * badge. The adapter is itself the click listener, so every row shares this one onClick.
     */
    public class PrivateLettersAdapter extends BaseAdapter implements View.OnClickListener {
        Context context;
        private ArrayList<PrivateLetterListModel> datas;

        public PrivateLettersAdapter(Context context, ArrayList<PrivateLetterListModel> datas) {
            this.context = context;
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View ccontentView, ViewGroup parent) {
            View layout;
            ViewHolder holder;

            layout = View.inflate(context, R.layout.item_private_letter, null);
            holder = new ViewHolder();

            holder.thumbView = (RoundRectImageView) layout.findViewById(R.id.thumb_private);
            holder.newMessageView = (TextView) layout.findViewById(R.id.new_message);
            holder.timeView = (TextView) layout.findViewById(R.id.new_time);
            holder.nameView = (TextView) layout.findViewById(R.id.nick_name);
            holder.contentView = (TextView) layout.findViewById(R.id.content);
            holder.lineView = layout.findViewById(R.id.line);
            holder.marginLineView = layout.findViewById(R.id.margin_line);
            layout.setTag(holder);

            holder.nameView.setText(TextFormat.formatNickName(datas.get(position).nickname, 13));

            // The unread count picks the badge. Above 99 it shows "99+" on a badge 1.5 times as
            // wide as it is high (height 40 gives width 60). From 10 to 99 and from 1 to 9 it
            // shows the number on a square badge. At 0 or less the badge is hidden.
            if (datas.get(position).isRead > 99) {
                holder.newMessageView.getLayoutParams().width = (int) (holder.newMessageView.getLayoutParams().height * 1.5);
                holder.newMessageView.setText("99+");
                holder.newMessageView.setVisibility(View.VISIBLE);
            } else if (datas.get(position).isRead > 9) {
                holder.newMessageView.getLayoutParams().width = holder.newMessageView.getLayoutParams().height;
                holder.newMessageView.setText(datas.get(position).isRead + "");
                holder.newMessageView.setVisibility(View.VISIBLE);
            } else if (datas.get(position).isRead > 0) {
                holder.newMessageView.getLayoutParams().width = holder.newMessageView.getLayoutParams().height;
                holder.newMessageView.setText(datas.get(position).isRead + "");
                holder.newMessageView.setVisibility(View.VISIBLE);
            } else {
                holder.newMessageView.setVisibility(View.GONE);
            }

            // The avatar is loaded only when headPic is non-null and non-empty.
            if (datas.get(position).headPic != null && !datas.get(position).headPic.equals("")){
                MediaUtil.displayImage(datas.get(position).headPic,holder.thumbView);
            }

            holder.contentView.setText(datas.get(position).content);
            holder.timeView.setText(datas.get(position).dateTime);

            // The last row shows the full-width line and hides the margin line; every other row
            // does the opposite.
            if (position == datas.size() - 1) {
                holder.marginLineView.setVisibility(View.GONE);
                holder.lineView.setVisibility(View.VISIBLE);
            } else {
                holder.marginLineView.setVisibility(View.VISIBLE);
                holder.lineView.setVisibility(View.GONE);
            }
            // The row's tag ends up holding the model, which onClick casts back to find the
            // conversation to open.
            layout.setTag(list.get(position));

            layout.setOnClickListener(this);

            return layout;
        }

        @Override
        public void onClick(View v) {
            PrivateLetterListModel msgModel = (PrivateLetterListModel) v.getTag();
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("groupId", msgModel.groupId);
            intent.putExtra("persionalId", msgModel.userId);
            intent.putExtra("personalName", msgModel.nickname);
            intent.putExtra("isGroup", 0);
            intent.putExtra("isWaiter", 1);
            intent.putExtra("waiterId", msgModel.userId);
            intent.putExtra("userThumb", msgModel.headPic);
            startActivity(intent);

        }

        /**
         * Holds a row's child views, looked up once when its layout is inflated.
         */
        class ViewHolder {
            private RoundRectImageView thumbView;
            private TextView newMessageView;
            private TextView timeView;
            private TextView nameView;
            private TextView contentView;
            private View lineView;
            private View marginLineView;
        }
    }
}
