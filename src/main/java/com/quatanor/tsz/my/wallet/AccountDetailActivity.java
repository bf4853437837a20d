/*
 * Shows the user's account detail entries in a paged XListView backed by list. checkIntent reads
 * door and groupId from the intent, and a groupId of 0 adds an action-bar button that opens
 * SendRedPacketRecording. Refresh, load-more and onUserLogin call getDataforserVice. Its reply
 * with ACCOUNT_DETAIL fills list in onResponse and takes the next offset from the server's
 * nextStartIndex. Returning from any started activity requests wallet data with ACCOUNT_MONEY,
 * which the switch does not handle and which only reaches super.onResponse.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.AccountDetailModel;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountDetailActivity extends BaseActivity implements XListView.IXListViewListener {

    public static final String PARAM_PERSONAL_ACCOUNT = "personalAccount";
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    private         int door;
    private         XListView        accountDetailList;
    private         ArrayList<AccountDetailModel>  list;
    private         AccountDetailAdapter  adapter;
    private         int groupId;
    private static final int ACCOUNT_DETAIL = 1;
    private static final int ACCOUNT_MONEY=3;
    /**
     * Offset taken from the server: 0 means first page, and after a reply 0 or -1 means no further
     * page.
     */
    private long            startIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.account_detail_text);
        setContentView(R.layout.activity_account_detail);
        initActionBar();
        // initData must run before initView, since the adapter is built over list.
        initData();
        initView();
        setListen();
    }

    private void initActionBar() {
        // The button is added only when groupId is 0, its default when the intent carries no
        // group.
        if (groupId == 0) {
            TextView sendPacketDetail = new TextView(this);
            sendPacketDetail.setTextColor(ContextCompat.getColor(this, R.color.color_white));
            sendPacketDetail.setTextSize(14);
            sendPacketDetail.setBackgroundResource(R.drawable.lollipop_button_selector);
            sendPacketDetail.setClickable(true);
            sendPacketDetail.setGravity(Gravity.CENTER_VERTICAL);
            sendPacketDetail.setText(getResources().getString(R.string.have_send_red_packet));
            sendPacketDetail.setOnClickListener(v -> {
                startActivity(new Intent(AccountDetailActivity.this, SendRedPacketRecording.class));
            });
            int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
            sendPacketDetail.setPadding(padding, padding, padding, padding);
            RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            getBaseActionBar().addView(sendPacketDetail, titleLayoutParams);
        }
    }

    private void setListen() {
    }

    private void initData() {
    list = new ArrayList<>();
    }

    private void initView() {
        adapter=new AccountDetailAdapter(this,list);
        accountDetailList=(XListView)findViewById(R.id.account_detail_list);
        // Load-more stays off until a reply gives an offset other than 0 or -1.
        accountDetailList.setPullLoadEnable(false);
        accountDetailList.setXListViewListener(this);
        accountDetailList.setAdapter(adapter);
        accountDetailList.loading();
    }

    private void getDataforserVice() {
        Map<String,String> params=new HashMap<>();
        // Takes the id from the login model with no login check here; groupId is sent only when
        // non-zero.
        params.put("userId",TszApplication.getInstance().getLoginModel().id+"");
        if (groupId != 0) {
            params.put("groupId", groupId + "");
        }
        params.put("startIndex",startIndex+"");
        addRequest(Url.Immediate_Withdrawal,params,ACCOUNT_DETAIL);
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case ACCOUNT_DETAIL: {
                boolean success = response.optBoolean("success");
                // Same indicator handling as elsewhere: a first page stops both indicators after
                // 1000 ms, and later pages stop load-more at once.
                if (startIndex == 0) {
                    accountDetailList.postDelayed(() -> {
                        accountDetailList.stopRefresh();
                        accountDetailList.stopLoadMore();
                    }, 1000);
                } else {
                    accountDetailList.stopLoadMore();
                }
                if (success) {
                    JSONObject object = response.optJSONObject("data");
                    if (object != null) {
                        JSONArray array = object.optJSONArray("dataList");
                        // Rows are cleared only for a first-page reply that has a data object, so
                        // a failed refresh keeps the old rows.
                        if (startIndex == 0) {
                            list.clear();
                        }
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    // getJSONObject throws when an element is not an object; that
                                    // entry is skipped and the loop goes on.
                                    AccountDetailModel model = new AccountDetailModel(array.getJSONObject(i));
                                    list.add(model);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // A missing nextStartIndex yields 0, which turns load-more off below; for
                        // example, 20 enables it and -1 disables it.
                        startIndex = object.optLong("nextStartIndex");
                    }

                    // If data was null, startIndex is unchanged and this check uses the previous
                    // offset.
                    if (startIndex == 0 || startIndex == -1) {
                        accountDetailList.setPullLoadEnable(false);
                    } else {
                        accountDetailList.setPullLoadEnable(true);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Runs for every ACCOUNT_DETAIL reply, successful or not, with R.string.no_account
                // as the status text.
                accountDetailList.updateStatus(R.string.no_account);
                break;
            }


        }
        // Every reply, including ACCOUNT_MONEY, which no case here handles, is passed on to
        // BaseActivity.
        super.onResponse(response, requestCode);
    }


    public int getDoor() {
        return door;
    }

    @Override
    public boolean checkIntent(Intent intent) {
        if (!TszApplication.getInstance().isLogin()) {
            // Starts the login screen but still returns true, so the extras are read and the
            // activity carries on.
            startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
        }
        // Defaults to 0 when the extra is absent; getDoor exposes it.
        door=intent.getIntExtra(PARAM_PERSONAL_ACCOUNT, 0);
        groupId=intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        return true;
    }

    @Override
    public void onRefresh() {
        startIndex = 0;
        getDataforserVice();
    }

    @Override
    public void onLoadMore() {
        getDataforserVice();
    }

    @Override
    public void onUserLogin() {
        // After a login the list reloads from the first page.
        startIndex = 0;
        getDataforserVice();
    }

    /**
     * 钱包信息
     */
    private void getMoneyDataFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            Map<String,String> params = new HashMap<>();
            params.put("userId",TszApplication.getInstance().getLoginModel().id);
            addRequest(Url.MYWALLET, params, ACCOUNT_MONEY,this);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Runs for any request and result code, so wallet data is fetched after returning from any
        // started activity.
        getMoneyDataFromServer();
    }
}
