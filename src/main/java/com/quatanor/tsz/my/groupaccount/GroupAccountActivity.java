/*
 * Shows the signed-in user's group accounts: a header with the summed group balance and hot-goods
 * earnings sits above a list of groups, all filled from one server request. The adapter wraps a
 * list that this activity owns and refills in place on each response, so the adapter is told to
 * redraw rather than replaced. The same fetch runs on first load, on the progress view's reload,
 * after login, and whenever a money-transfer-success broadcast arrives. Nothing is requested while
 * the user is logged out; checkIntent opens the login screen in that case.
 */
package com.quatanor.tsz.my.groupaccount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.redpacketgroup.my.auth.PersonalAuthActivity;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.view.TszProgress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小组账户界面
 */
public class GroupAccountActivity extends BaseActivity {

    /**
     * Header text views come from the inflated header layout, not the activity layout, so they
     * exist only after initView.
     */
    private TextView groupBalanceView;
    private TextView hotGoodsEarningView;
    /**
     * This single list instance is shared with the adapter; responses clear and refill it rather
     * than replace it, so the adapter always sees the current rows.
     */
    private List<RedPacketGroupModel> groupAccountModels;
    private GroupAccountAdapter adapter;
    private TszProgress progress;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.group_account));
        setContentView(R.layout.activity_group_account);
        initActionBar();
        // initData must run before initView, which hands the adapter to the ListView. initView
        // must run before the fetch, because the response callback writes to the views and the
        // progress indicator that initView finds.
        initData();
        initView();
        progress.loading();
        getDataFromServer();
        registerReceiver();
    }

    //  注册转账成功后监听器用以刷新数据
    private void registerReceiver() {
        // Any broadcast with this action triggers a full re-fetch; the intent's extras are ignored
        // here.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getDataFromServer();
            }
        };
        IntentFilter filter = new IntentFilter("com.quatanor.tsz.action.ActionTransferMonetySuccess");
        // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onUserLogin() {
        // Re-fetch once logged in, since getDataFromServer does nothing while logged out.
        getDataFromServer();
    }

    private void initView() {
        View groupContentLayout = LayoutInflater.from(this).inflate(R.layout.group_account_layout, null);
        groupBalanceView = (TextView) groupContentLayout.findViewById(R.id.group_account_count_balance);
        hotGoodsEarningView = (TextView) groupContentLayout.findViewById(R.id.hot_goods_count_earning);

        ListView listView = (ListView) findViewById(R.id.list_view);
        // The header is added before setAdapter, an order older ListView versions require; adapter
        // positions therefore exclude the header row.
        listView.addHeaderView(groupContentLayout);
        listView.setAdapter(adapter);

        progress = (TszProgress) findViewById(R.id.progress);
        progress.setOnReloadListener(new TszProgress.OnReloadListener() {
            @Override
            public void onReload() {
                getDataFromServer();
            }
        });
    }

    private void initData() {
        groupAccountModels = new ArrayList<>();
        adapter = new GroupAccountAdapter(GroupAccountActivity.this, groupAccountModels);
    }

    /**
     * Skips the request entirely when not logged in, leaving the list and progress state as they
     * were. On success it clears the list first, so a repeat fetch never duplicates rows. On
     * failure the previous rows stay and the progress view shows its failed state, whose reload
     * calls back here.
     */
    final void getDataFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            addRequest(Url.MY_RED_PACKET_GROUP_INFO, null, 0, new RequestQueue.OnResponseListener() {
                @Override
                public void onResponse(JSONObject resJson, int what) {
                    if (resJson.optBoolean("success", false)) {
                        groupAccountModels.clear();
                        JSONObject object = resJson.optJSONObject("data");
                        if (object != null) {
                            JSONArray dataList = object.optJSONArray("dataList");
                            // Server amounts are divided by 100 before formatting, e.g.
                            // sumGroupAccount 12345 becomes 123.45; a missing key yields 0.
                            double hotGoodsSumEarning = object.optDouble("sumEarningsAmount", 0) / 100;
                            double sumGroupAccount = object.optDouble("sumGroupAccount", 0) / 100;
                            groupBalanceView.setText(getString(R.string.group_account_balance, TextFormat.formatMoney(sumGroupAccount)));
                            hotGoodsEarningView.setText(getString(R.string.hot_goods_count_earning, TextFormat.formatMoney(hotGoodsSumEarning)));
                            if (dataList != null) {
                                for (int i = 0; i < dataList.length(); i++) {
                                    // One model is built per array entry; optJSONObject returns
                                    // null for a non-object entry, and that null is passed to the
                                    // constructor as is.
                                    groupAccountModels.add(new RedPacketGroupModel(dataList.optJSONObject(i)));
                                }
                            }
                        }
                        // Announced even when data or dataList is absent, so the cleared list
                        // shows as empty.
                        adapter.notifyDataSetChanged();
                        progress.loadingSuccess();
                    } else {
                        progress.loadingFailed();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Returns true whether or not the user is logged in; when logged out, the login screen is
        // opened with isFromRelogin set.
        if (!TszApplication.getInstance().isLogin()) {
            startActivity(new Intent(GroupAccountActivity.this, LoginActivity.class)
                    .putExtra("isFromRelogin", true));
        }
        return true;
    }

    private void initActionBar() {
        TextView textView = new TextView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
        textView.setPadding(padding, padding, padding, padding);
        textView.setClickable(true);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setBackgroundResource(R.drawable.lollipop_button_selector);
        textView.setText(R.string.create_more_1);  // 创建更多
        textView.setTextColor(Color.parseColor("#ffffff"));
        // Action-bar button that opens PersonalAuthActivity with isStoreAuthMode set to true.
        textView.setOnClickListener(v -> startActivity(new Intent(GroupAccountActivity.this, PersonalAuthActivity.class)
                .putExtra("isStoreAuthMode", true)));
        getBaseActionBar().addView(textView, layoutParams);

    }

}
