/*
 * Lists the signed-in user's private-info entries page by page in an XListView and shows, in a
 * header, the account the user paid most recently. Two server requests feed it: the recent-payment
 * request fills the header item, and the paged list request fills datas and contactsDatas, read by
 * the adapter and the search screen. startIndex carries the paging position between requests, and
 * pull-to-refresh resets it to 0. A broadcast of ACTION_REFRESH_RECENT_PAY_GROUP re-fetches only
 * the header item, and header taps open search, the followed list or the payment screen for the
 * recent account.
 */
package com.quatanor.tsz.my.wallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.ContactsModel;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.redpacketgroup.SearchContactsActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.RoundRectImageView;
import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoosePayMoneyAccountActivity extends BaseActivity implements View.OnClickListener {
    private RoundRectImageView thumbView;
    private TextView groupNameView;
    private TextView recentPayMasterView;

    private TextView searchEditView;
    private XListView listView;
    private ProgressBar progress;
    /**
     * Parallel lists: each list response appends the same JSON item to both, datas for the adapter
     * and contactsDatas for the search screen.
     */
    private ArrayList<RedPacketGroupModel> datas;
    private ChooseTransferAccountsAdapter adapter;
    public static final String ACTION_REFRESH_RECENT_PAY_GROUP = "com.quatanor.tsz.action.refresh_recent_pay";
    private static final int GET_RECENT_LAST_PAY_REQUEST_CODE = 1;
    private BroadcastReceiver receiver;
    /**
     * Offset for the next page request; 0 asks for the first page, and each response's
     * nextStartIndex replaces it, with -1 or 0 ending paging.
     */
    private int startIndex;
    private static final int GET_PRIVATE_INFO_LIST_REQUEST_CODE = 2;
    private RelativeLayout myAttetionLayoutView;
    private RelativeLayout contentLayoutView;
    /**
     * userId and groupId are both read from the same id field of the recent-payment data.
     */
    private long userId;
    private String logoURl;
    private String brandContent;
    private int groupId;
    private ArrayList<ContactsModel> contactsDatas;
    private Boolean isRefreshing;
    private View layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.choose_pay_accounts));
        setContentView(R.layout.activity_choose_tranfer_account);
        startIndex = 0;
        // Found before the first request because getRecentContactGroupMasterFromServer makes it
        // visible.
        progress = (ProgressBar) findViewById(R.id.progress);
        // Both requests are sent before initData and initView; onResponse uses the lists, adapter
        // and header views those two methods create.
        getRecentContactGroupMasterFromServer();
        getRecentPayGroupMasterFromServer();
        initData();
        initView();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getRecentPayGroupMasterFromServer();
            }
        };
        // Registered here and unregistered in onDestroy; each broadcast refreshes only the
        // recent-payment header.
        registerReceiver(receiver, new IntentFilter(ACTION_REFRESH_RECENT_PAY_GROUP));

    }

    private void getRecentContactGroupMasterFromServer() {
        // Nothing is requested when no user is logged in.
        if (TszApplication.getInstance().isLogin()) {
            progress.setVisibility(View.VISIBLE);
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", TszApplication.getInstance().getLoginModel().id + "");
            params.put("startIndex", startIndex + "");
            // Each page asks for 10 entries starting at startIndex.
            params.put("pageSize", "10");
            addRequest(Url.GET_PRIVATE_INFO_LIST, params, GET_PRIVATE_INFO_LIST_REQUEST_CODE, this);
        }
    }

    private void getRecentPayGroupMasterFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", TszApplication.getInstance().getLoginModel().id + "");
            addRequest(Url.GET_LAST_PAY_ACCOUNT, params, GET_RECENT_LAST_PAY_REQUEST_CODE, this);
        }
    }


    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_RECENT_LAST_PAY_REQUEST_CODE: {
                boolean success = response.optBoolean("success", false);
                if (success) {
                    JSONObject data = response.optJSONObject("data");
                    // A missing data object hides both the section title and the recent item; a
                    // failed response leaves them as they were.
                    if (data != null) {
                        userId = data.optLong("id");
                        groupId = data.optInt("id");
                        logoURl = data.optString("logoURl");
                        brandContent = data.optString("brandContent");
                        contentLayoutView.setVisibility(View.VISIBLE);
                        recentPayMasterView.setVisibility(View.VISIBLE);
                        groupNameView.setText(TextFormat.formatNickName(brandContent, 10));
                        MediaUtil.displayImage(logoURl, thumbView);
                    } else {
                        recentPayMasterView.setVisibility(View.GONE);
                        contentLayoutView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case GET_PRIVATE_INFO_LIST_REQUEST_CODE: {
                progress.setVisibility(View.GONE);
                // A first page or refresh stops both indicators after one second, while later
                // pages stop load-more right away.
                if (startIndex == 0) {
                    listView.postDelayed(() -> {
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }, 1000);

                } else {
                    listView.stopLoadMore();
                }
                boolean success = response.optBoolean("success", false);
                if (success) {
                    JSONObject data = response.optJSONObject("data");
                    // A first page replaces the contents of both lists, and later pages append to
                    // them.
                    if (startIndex == 0) {
                        datas.clear();
                        contactsDatas.clear();
                    }
                    JSONArray dataList = data.optJSONArray("dataList");
                    for (int i = 0; i < dataList.length(); i++) {
                        datas.add(new RedPacketGroupModel(dataList.optJSONObject(i)));
                        contactsDatas.add(new ContactsModel(dataList.optJSONObject(i)));
                    }
                    // Example: nextStartIndex 10 makes the next load-more request start at 10; -1,
                    // or 0 when the key is absent because optInt then returns 0, turns load-more
                    // off until a refresh resets startIndex.
                    startIndex = data.optInt("nextStartIndex");
                    if (startIndex == -1 || startIndex == 0) {
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // The base handler runs for every request code and every outcome.
        super.onResponse(response, requestCode);
    }

    private void initData() {
        datas = new ArrayList<>();
        contactsDatas = new ArrayList<>();
        // The adapter is given datas, which onResponse fills and then signals with
        // notifyDataSetChanged.
        adapter = new ChooseTransferAccountsAdapter(this, datas, 2);
    }

    private void initView() {
        listView = (XListView) findViewById(R.id.list_view);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Refresh resets paging and reuses the load-more path to fetch the first page.
                startIndex = 0;
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getRecentContactGroupMasterFromServer();
            }
        });
        // The header views come from this separately inflated layout, so they are looked up on it
        // rather than on the activity.
        layout = LayoutInflater.from(this).inflate(R.layout.choose_pay_account_head_view, null);
        searchEditView = (TextView) layout.findViewById(R.id.search_edit);
        searchEditView.setOnClickListener(this);
        myAttetionLayoutView = (RelativeLayout) layout.findViewById(R.id.my_attetion_layout);
        myAttetionLayoutView.setOnClickListener(this);
        thumbView = (RoundRectImageView) layout.findViewById(R.id.red_packet_group_logo);
        groupNameView = (TextView) layout.findViewById(R.id.red_packet_group_name);
        contentLayoutView = (RelativeLayout) layout.findViewById(R.id.content_layout);
        contentLayoutView.setOnClickListener(this);
        recentPayMasterView = (TextView) layout.findViewById(R.id.recent_pay_master);
        listView.addHeaderView(layout);
        listView.setAdapter(adapter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_edit: {
                // The search screen gets contactsDatas as loaded so far, so it covers only the
                // pages already fetched.
                startActivity(new Intent(this, SearchContactsActivity.class)
                        .putExtra("sourceDatas", contactsDatas).putExtra("isGroupMaster", true).putExtra("activityFlag", 2));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            }
            case R.id.my_attetion_layout: {
                startActivity(new Intent(this, MyAttetionRedPacketGroupMasterList.class));
                break;
            }
            case R.id.content_layout: {
                // Passes the recent account's fields saved by the last recent-payment response;
                // they are still unset (0 or null) if none has arrived.
                startActivity(new Intent(this, PayMoneyActivity.class)
                        .putExtra("groupId", groupId).putExtra("userId", userId).putExtra("thumbLogo", logoURl).putExtra("brandContent", brandContent));
                break;
            }
            case R.id.contacts_layout: {
                startActivity(new Intent(this, MyGroupListActivity.class).putExtra("activityFlag", 2));
            }
        }

    }
}
