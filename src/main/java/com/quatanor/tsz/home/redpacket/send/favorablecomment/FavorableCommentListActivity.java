/*
 * Shows a paged list of a group's user reviews fetched from the server and leads on to sending a
 * favorable-comment red packet. onCreate builds the list and its adapter, adds a help icon to the
 * action bar, registers a broadcast receiver that closes the screen once a send succeeds, and
 * starts the first load. Each refresh or load-more posts a request with the current startIndex.
 * The callback appends rows to the list it shares with the adapter and stores the server's next
 * index. checkIntent reads groupId and the mode flag, and returns false when groupId is 0.
 */
package com.quatanor.tsz.home.redpacket.send.favorablecomment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.UserReviewsModel;
import com.quatanor.tsz.redpacketgroup.my.TransactionHelpDialog;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * groupId must be nonzero for checkIntent to accept the intent. The adapter reads activityFlag
 * through getActivityFlag to choose each row's layout.
 */
public class FavorableCommentListActivity extends BaseActivity {
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_ACTIVITY_FLAG = "activityFlag";
    private BaseAdapter adapter;
    private XListView listView;
    private List<UserReviewsModel> datas;
    private int groupId;
    /**
     * Paging cursor sent as "startIndex". Refresh resets it to 0, and every successful page
     * replaces it with the server's nextStartIndex.
     */
    private int startIndex;
    private BroadcastReceiver reveiver;
    private int activityFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.hao_pin);
        setContentView(R.layout.activity_favorable_comment);
        initData();
        initView();
        initActionBar();
        registerReceiver();
        // Runs after initView, so the list view already has its adapter and listener when the
        // first load begins.
        listView.loading();
    }

    private void initActionBar() {
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setClickable(true);
        imageView.setPadding(padding, 0, padding, 0);
        imageView.setImageResource(R.mipmap.sned_ad_red_packet_boom_help);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        getBaseActionBar().addView(imageView, layoutParams);
        // Each tap builds a new help dialog from the title and content strings.
        imageView.setOnClickListener(v -> new TransactionHelpDialog(this, getString(R.string.what_is_good_comment_red_packet), getString(R.string.what_is_good_comment_red_packet_content)).show());
    }

    private void registerReceiver() {
        reveiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // The receiver finishes this activity when this action is broadcast. onDestroy unregisters
        // it, which pairs with this single registration made in onCreate.
        registerReceiver(reveiver, new IntentFilter("com.quatanor.tsz.action/actionSenbdFavorableCommentRedPacketSuccess"));
    }

    private void initData() {
        datas = new ArrayList<>();
        // The activity fills this list and the adapter reads it, so datas must never be
        // reassigned, or the adapter would keep showing the old list.
        adapter = new FavorableCommentListAdapter(this, groupId, datas);
    }

    private void initView() {
        listView = (XListView) findViewById(R.id.list_view);
        // Load-more starts disabled and is enabled only after a response returns a next index
        // other than 0 or -1.
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Resetting the cursor to 0 makes the response handler clear datas before adding
                // the first page.
                startIndex = 0;
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getDataFromServer();
            }
        });
    }

    private void getDataFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_GROUP_ID_INTEGER, groupId + "");
        params.put("startIndex", startIndex + "");
        // The value is copied because later responses overwrite the startIndex field. The callback
        // decides whether to clear rows and how to stop the header from the index this request was
        // actually sent with.
        final int requestIndex = startIndex;
        params.put("type", "1");
        addRequest(Url.GET_REVIEW_LIST, params, 0, (response, requestCode) -> {
            // requestIndex holds the index this request was sent with. On a first-page load, the
            // pull-to-refresh header is kept for 1000 ms before it is stopped.
            if (requestIndex == 0) {
                listView.postDelayed(() -> {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }, 1000);
            } else {
                listView.stopLoadMore();
            }
            // On a failed response the rows are left unchanged and the adapter is not notified,
            // but updateStatus still runs.
            if (response.optBoolean("success", false)) {
                if (requestIndex == 0) {
                    datas.clear();
                }
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONArray dataList = data.optJSONArray("dataList");
                    if (dataList != null) {
                        for (int i = 0; i < dataList.length(); i++) {
                            datas.add(new UserReviewsModel(dataList.optJSONObject(i)));
                        }
                    }
                    // Example: nextStartIndex 20 enables load-more, and the next onLoadMore sends
                    // 20. A missing key yields 0, which disables load-more just like -1.
                    startIndex = data.optInt("nextStartIndex", 0);
                    if (startIndex == -1 || startIndex == 0) {
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }
                }
                adapter.notifyDataSetChanged();
            }
            listView.updateStatus();
        });
    }

    public int getActivityFlag() {
        return activityFlag;
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Missing extras default to 0, and a groupId of 0 makes this return false.
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        activityFlag = intent.getIntExtra(PARAM_ACTIVITY_FLAG, 0);
        return groupId != 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(reveiver);
    }

}
