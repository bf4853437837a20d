/*
 * Shows the signed-in user's red packet groups in a list and keeps the transfer parameters read
 * from the launching intent, which other code reads through the getters. onCreate builds the list
 * and adapter, attaches them to the views, then requests the groups, and onResponse refills the
 * shared list on success. One receiver listens for the private red packet share broadcast, relays
 * it as a second broadcast and closes the screen. Both receivers registered in onCreate are
 * unregistered in onDestroy.
 */
package com.quatanor.tsz.my.wallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.RedPacketGroupModel;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGroupListActivity extends BaseActivity {

    private ProgressBar progress;
    private XListView listView;
    public static final String PARAM_RED_GROUP_MODEL = "redPacketModel"; //红包全部微信群列表
    private ArrayList<RedPacketGroupModel> datas;
    private ChooseTransferAccountsAdapter adapter;//转红包群列表适配器
    private int activityFlag; //活动标记
    private double amount; //转红包的金额
    private BroadcastReceiver shareSuccessReceiver;
    private BroadcastReceiver sendSuccessReceiver;
    private int redPoolId; //转红包的红包池id
    private int channelId;//渠道ID
    private int shareType;//分享类型
    private int redId; //红包id

    public static final String PARAM_ACTIVITY_FLAG_INT = "activityFlag";
    public static final String PARAM_AMOUNT_DOUBLE = "amount";
    public static final String PARAM_RED_POOL_ID_INTEGER = "redPoolId";//红包池id
    public static final String PARAM_GROUPID_INTEGER = "groupId";//群id
    public static final String PARAM_PERSONAL_NAME_STRING = "nickName";//用户名
    public static final String PARAM_PERSONAL_ID_LONG = "personalId"; //个人id
    public static final String PARAM_CHANNELID_INT = "channelId";//渠道ID
    public static final String PARAM_SHARE_TYPE_INT = "shareType";//分享类型
    public static final String PARAM_RED_ID_INT = "redId"; //红包id

    private static final int GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE = 1;
    public static final String ACTION_SHARE_PRIVATE_RED_SUCCESS = "com.quatanor.tsz.action.sharePrivateRedSuccess";//分享私密红包成功
    public static final String ACTION_SEND_PRIVATE_MESSAGE = "com.quatanor.tsz.action.sendPrivateRedSuccess";//发送私密红包成功

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.my_group_list));
        setContentView(R.layout.activity_my_red_group_list);

        // The order matters: initData creates the adapter that initView attaches to the list, and
        // initView finds the progress bar that getDataFromServer shows.
        initData();
        initView();
        getDataFromServer();

        // On a share-success broadcast this sends a different action onward and then closes the
        // activity, so the group list stays open only until a share completes.
        shareSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sendBroadcast(new Intent("com.quatanor.tsz.action/shareAdPacketSuccess"));
                finish();
            }
        };
        // Registration here must stay paired with the unregister call in onDestroy, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(shareSuccessReceiver, new IntentFilter(ACTION_SHARE_PRIVATE_RED_SUCCESS));

        sendSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        registerReceiver(sendSuccessReceiver, new IntentFilter(ACTION_SEND_PRIVATE_MESSAGE));
    }

    /**
     * 获取群组列表
     */
    private void getDataFromServer() {
        // The progress bar is shown before the login check, so when no user is logged in no
        // request is sent and it stays visible.
        progress.setVisibility(View.VISIBLE);
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> parmas = new HashMap<>();
            parmas.put("userId", "" + TszApplication.getInstance().getLoginModel().id);
            // This activity is passed as the listener, so the reply comes back to onResponse under
            // request code 1.
            addRequest(Url.MY_RED_PACKET_GROUP_INFO, parmas, GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(shareSuccessReceiver);
        unregisterReceiver(sendSuccessReceiver);
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE:
                // A missing or false success flag leaves the old list and the visible progress bar
                // untouched.
                boolean success = response.optBoolean("success", false);
                if (success) {
                    progress.setVisibility(View.GONE);
                    // datas is the same list the adapter was built with, so it is cleared and
                    // refilled in place; assigning a new list here would leave the adapter showing
                    // the old rows.
                    datas.clear();
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray dataList = data.optJSONArray("dataList");
                        if (dataList != null && dataList.length() > 0) {
                            for (int i = 0; i < dataList.length(); i++) {
                                // One model is built per array element; an empty or absent
                                // dataList leaves the cleared list empty, and notifyDataSetChanged
                                // then shows no rows.
                                datas.add(new RedPacketGroupModel(dataList.optJSONObject(i)));
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
        }
        // The base class receives every response, whatever its request code or success flag.
        super.onResponse(response, requestCode);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        datas = new ArrayList<RedPacketGroupModel>();
        // The adapter receives activityFlag as it stands when onCreate runs, so it sees the value
        // checkIntent stored only if that ran first.
        adapter = new ChooseTransferAccountsAdapter(this, datas, activityFlag);
    }

    /**
     * 获取红包id
     * @return
     */
    public int getRedId() {
        // Like the other getters, this exposes a value read from the launching intent and returns
        // 0 when that extra was absent.
        return redId;
    }

    /**
     *得到红包金额
     * @return
     */
    public double getAmount() {
        return amount;
    }


    /**
     * 得到红包池id
     * @return
     */
    public int getRedPoolId() {
        return redPoolId;
    }

    /**
     * 初始化界面
     */
    private void initView() {
        progress = (ProgressBar) findViewById(R.id.progress);
        listView = (XListView) findViewById(R.id.list_view);
        // Pull-to-load and pull-to-refresh are both off, so the list is filled only by the single
        // request made in onCreate.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setAdapter(adapter);
    }

    /**
     * 获取渠道id
     * @return
     */
    public int getChannelId() {
        return channelId;
    }

    public int getShareType() {
        return shareType;
    }

    /**
     * 接受传递过来的参数
     * @param intent
     * @return
     */
    @Override
    public boolean checkIntent(Intent intent) {
        // Every extra falls back to 0 when absent, and the method returns true in all cases
        // without checking any of them.
        activityFlag = intent.getIntExtra(PARAM_ACTIVITY_FLAG_INT, 0);
        amount = intent.getDoubleExtra(PARAM_AMOUNT_DOUBLE, 0);
        redPoolId = intent.getIntExtra(PARAM_RED_POOL_ID_INTEGER, 0);
        channelId = intent.getIntExtra(PARAM_CHANNELID_INT, 0);
        shareType = intent.getIntExtra(PARAM_SHARE_TYPE_INT, 0);
        redId = intent.getIntExtra(PARAM_RED_ID_INT, 0);
        return true;
    }
}
