/*
 * Shows a paged list of chats handled by one waiter in one group, with the group id and waiter id
 * taken from the launching intent. checkIntent reads the ids, and initView wires the XListView so
 * that a refresh resets startIndex to 0 before fetching. getDataFromServer merges each page into
 * the list the adapter shares. The adapter reuses recycled row views through a ViewHolder and, on
 * tap, opens ChatActivity in waiter-chat mode for the chosen user.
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

public class WaiterChatListActivity extends BaseActivity {
    /**
     * Intent extra keys. The group id must be put as an int and the waiter id as a long, matching
     * how checkIntent reads them.
     */
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_WAITER_ID_LONG = "waiterId";
    private int groupId;
    private long waiterId;
    private XListView listView;
    /**
     * Next page offset sent with each request. 0 selects the first page, and a successful response
     * with a dataList replaces it with nextStartIndex.
     */
    private int startIndex;
    private PrivateLettersAdapter adapter;
    /**
     * Same list object the adapter renders, so appending here and calling notifyDataSetChanged
     * updates the rows.
     */
    private ArrayList<PrivateLetterListModel> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.waiter_chat);
        setContentView(R.layout.activity_waiter_chat_list);
        initView();
    }

    private void initView() {
        listView = (XListView) findViewById(R.id.list_view);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Resetting the offset makes the handler treat the reply as the first page and
                // clear the old rows.
                startIndex = 0;
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getDataFromServer();
            }
        });
        // Load-more stays off until a response reports a following page.
        listView.setPullLoadEnable(false);
        list = new ArrayList<>();
        adapter = new PrivateLettersAdapter(this, list);
        listView.setAdapter(adapter);
        listView.loading();
    }

    private void getDataFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId + "");
        params.put("memberId", waiterId + "");
        params.put("startIndex", startIndex + "");
        // The waiter id is sent as memberId, and startIndex selects the page.
        addRequest(Url.GET_WAITER_ADDRESS_LIST, params, 0, (response, requestCode) -> {
            // The first page stops both indicators after a one-second delay. Other pages stop only
            // load-more, and immediately.
            if (startIndex == 0) {
                listView.postDelayed(() -> {
                    listView.stopRefresh();//关闭刷新
                    listView.stopLoadMore();//关闭加载更多
                }, 1000);
            } else {
                listView.stopLoadMore();//关闭加载更多
            }
            if (response.optBoolean("success", false)) {
                // This must happen before startIndex is overwritten below, since the check relies
                // on the offset the request used.
                if (startIndex == 0) {
                    list.clear();
                }
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONArray dataList = data.optJSONArray("dataList");
                    // If dataList is missing, no rows are added and startIndex and the load-more
                    // state are kept as they were.
                    if (dataList != null) {
                        for (int i = 0; i < dataList.length(); i++) {
                            list.add(new PrivateLetterListModel(dataList.optJSONObject(i)));
                        }
                        // A missing nextStartIndex reads as 0. Example: nextStartIndex 40 enables
                        // load-more and the next request sends startIndex 40; 0 or -1 disables it.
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
            // Called even when success is false, so the list status is updated after every
            // response.
            listView.updateStatus();
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        waiterId = intent.getLongExtra(PARAM_WAITER_ID_LONG, 0);
        return !(groupId == 0 || waiterId == 0);
    }

    /**
     * Binds conversation models to rows showing avatar, nickname, last message, time and unread
     * badge.
     */
    public class PrivateLettersAdapter extends BaseAdapter {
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
            // A null convertView means a new row must be inflated, with its child views cached in
            // a ViewHolder stored as the tag. Otherwise the recycled row and its holder are
            // reused, so every field below must be set on each call to overwrite the previous
            // row's values.
            if (ccontentView == null) {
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
            } else {
                layout = ccontentView;
                holder = (ViewHolder) layout.getTag();
            }

            holder.nameView.setText(TextFormat.formatNickName(datas.get(position).nickname, 13));

            // The badge depends on the unread count. Over 99 it shows "99+" on a badge 1.5 times
            // as wide as it is high (height 40 gives 60). From 1 to 99 it shows the number on a
            // square badge. At 0 or less it is hidden. Each visible branch sets the width because
            // a recycled row may keep an earlier one.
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

            // No picture clears the reused row's previous image, and a late load for it is dropped.
            MediaUtil.displayImage(datas.get(position).headPic,holder.thumbView);
            if (datas.get(position).headPic == null || datas.get(position).headPic.equals("")){
                holder.thumbView.setImageDrawable(null);
            }

            holder.contentView.setText(datas.get(position).content);
            holder.timeView.setText(datas.get(position).dateTime);

            // Only the last row shows the full divider; the others show the margin line. Both are
            // set every time because rows are recycled.
            if (position == datas.size() - 1) {
                holder.marginLineView.setVisibility(View.GONE);
                holder.lineView.setVisibility(View.VISIBLE);
            } else {
                holder.marginLineView.setVisibility(View.VISIBLE);
                holder.lineView.setVisibility(View.GONE);
            }
            // The listener is replaced on each bind and captures this position, so a recycled row
            // opens the chat for its current item. The group and waiter ids come from the
            // activity, not from the model.
            layout.setOnClickListener(v -> {
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("personalName", datas.get(position).nickname);
                intent.putExtra("groupId", groupId);
                intent.putExtra("isWaiterChat", true);
                intent.putExtra("waiterId", waiterId);
                intent.putExtra("persionalId", datas.get(position).userId);
                intent.putExtra("userThumb", datas.get(position).headPic);
                startActivity(intent);
            });
            return layout;
        }

        /**
         * Caches the child views of one inflated row so that recycled rows skip findViewById.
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
