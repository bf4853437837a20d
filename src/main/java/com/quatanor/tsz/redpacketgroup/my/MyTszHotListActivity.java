/*
 * Shows the user's hot items, optionally filtered by group, in a pull-to-refresh list, and either
 * returns a picked item to the caller or lets the user manage the list. checkIntent reads the
 * group id, user id and selector-mode flag from the launching intent and returns false for a zero
 * user id. Pull-to-refresh, an ACTION_REFRESH_DATA_LIST broadcast and a successful shelving
 * request each trigger a reload. A reload replaces the whole list and refreshes the shared
 * adapter. Selector mode hides the history button and the bottom add bar.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.TszHotModel;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTszHotListActivity extends BaseActivity {
    /**
     * Broadcasting this action makes a live instance reload its list from the server.
     */
    public static final String ACTION_REFRESH_DATA_LIST = "com.quatanor.tsz.action/ActionRefreshTszHotList";
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_IS_SELECTOR_MODE_BOOLEAN = "isSelectorMode";
    public static final String PARAM_USER_ID_LONG = "userId";
    public static final String RESULT_SELECTED_TSZ_HOT = "resultData";
    private BaseAdapter adapter;
    private List<TszHotModel> datas;
    private XListView listView;
    private int groupId;
    private long userId;
    private boolean isSelectorMode;
    private View bottomBar;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_tsz_hot);
        setContentView(R.layout.activity_my_tsz_hot_list);
        initActionBar();
        // initData must run before initView, because initView hands the adapter created here to
        // the list view.
        initData();
        initView();
        registerReceiver();
        listView.loading();
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getDataFromServer();
            }
        };
        registerReceiver(receiver, new IntentFilter(ACTION_REFRESH_DATA_LIST));
    }

    /**
     * The adapter gets isSelectorMode at construction, so checkIntent must already have read the
     * flag when this runs; a later change does not reach the adapter.
     */
    private void initData() {
        datas = new ArrayList<>();
        adapter = new MyTszHotListAdapter(this, datas, isSelectorMode);
    }

    private void initView() {
        bottomBar = findViewById(R.id.bottom_bar);
        listView = (XListView) findViewById(R.id.list_view);
        findViewById(R.id.add_tsz_hot).setOnClickListener(v -> {
            startActivity(new Intent(this, AddTszHotActivity.class)
                    .putExtra(PARAM_GROUP_ID_INTEGER, groupId)
                    .putExtra(PARAM_USER_ID_LONG, userId));
        });
        // Load-more is switched off and onLoadMore does nothing, so only a refresh reloads the
        // list.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                getDataFromServer();
            }

            @Override
            public void onLoadMore() {

            }
        });
        listView.setAdapter(adapter);
    }

    public void shelvesTszHot(TszHotModel model) {
        // The dialog cannot be cancelled and is dismissed in the response callback whether or not
        // the request succeeded.
        TszLoadingDialog dialog = new TszLoadingDialog.Builder(this).setHint(R.string.please_wait).setCancelable(false).build();
        dialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("groupId", "" + groupId);
        params.put("productId", "" + model.id);
        // Sends status "1" with the group, product and user ids to SHELVES_EXPLOSION; on success
        // the list is reloaded so the change shows.
        params.put("status", "1");
        params.put("userId", "" + userId);
        addRequest(Url.SHELVES_EXPLOSION, params, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {
                Toast.makeText(this, R.string.shelves_tsz_hot_success, Toast.LENGTH_SHORT).show();
                getDataFromServer();
            }
            dialog.dismiss();
        });
    }

    public void toTszHotDetail(TszHotModel model) {
        startActivity(new Intent(this, MyTszHotDetailActivity.class)
                .putExtra(PARAM_GROUP_ID_INTEGER, groupId)
                .putExtra(PARAM_USER_ID_LONG, userId)
                .putExtra("productId", model.id));
    }

    public void onSelected(TszHotModel model) {
        // Returns the picked model to the caller with result code 200 under
        // RESULT_SELECTED_TSZ_HOT and closes the screen.
        setResult(200, new Intent()
                .putExtra(RESULT_SELECTED_TSZ_HOT, model));
        finish();
    }

    private void getDataFromServer() {
        // With neither id set there is nothing to query; a zero groupId alone only leaves the
        // group filter out of the request.
        if (groupId == 0 && userId == 0) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (groupId != 0) {
            params.put("groupId", "" + groupId);// 红包群ID
        }
        params.put("userId", "" + userId);
        addRequest(Url.GET_EXPLOSION_LIST, params, 0, (response, requestCode) -> {
            // Ends the refresh animation one second after any response, successful or not.
            listView.postDelayed(() -> listView.stopRefresh(), 1000);
            if (response.optBoolean("success", false)) {
                // The list is cleared only on success, so a failed request keeps the rows already
                // shown; a missing data object or dataList leaves the list empty.
                datas.clear();
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONArray dataList = data.optJSONArray("dataList");
                    if (dataList != null) {
                        for (int i = 0; i < dataList.length(); i++) {
                            datas.add(new TszHotModel(dataList.optJSONObject(i)));
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                // The add bar shows only while fewer than three items exist outside selector mode;
                // for example, two items show it and three hide it.
                if (datas.size() < 3 && !isSelectorMode) {
                    bottomBar.setVisibility(View.VISIBLE);
                } else {
                    bottomBar.setVisibility(View.GONE);
                }
                listView.post(() -> listView.setSelection(0));
            }
            listView.updateStatus();
        });
    }

    /**
     * Adds a History text button at the right of the action bar that opens MyTszHotHistoryActivity
     * with the same user and group ids; selector mode hides it.
     */
    private void initActionBar() {
        TextView historyView = new TextView(this);
        historyView.setTextColor(ContextCompat.getColor(this, R.color.color_white));
        historyView.setTextSize(14);
        historyView.setText(R.string.history);
        historyView.setBackgroundResource(R.drawable.lollipop_button_selector);
        historyView.setClickable(true);
        historyView.setGravity(Gravity.CENTER_VERTICAL);
        historyView.setOnClickListener(v -> {
            startActivity(new Intent(this, MyTszHotHistoryActivity.class)
                    .putExtra(PARAM_USER_ID_LONG, userId)
                    .putExtra(PARAM_GROUP_ID_INTEGER, groupId));
        });
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
        historyView.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        getBaseActionBar().addView(historyView, params);
        if (isSelectorMode) {
            historyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        isSelectorMode = intent.getBooleanExtra(PARAM_IS_SELECTOR_MODE_BOOLEAN, false);
        userId = intent.getLongExtra(PARAM_USER_ID_LONG, 0);
        // A missing or zero user id makes the check return false; groupId and selector mode fall
        // back to 0 and false.
        if (userId == 0) {
            return false;
        }
        return true;
    }
}
