/*
 * Shows the certified group masters for the logged-in user; the request sends isAuth=1. The screen
 * fetches once on create. Each response replaces the list contents and refreshes the adapter, or
 * shows the no-data status when the call fails or returns nothing. Pull refresh and load-more are
 * turned off on the list.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Intent;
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

/**
 * 我关注的红包群列表  群主列表
 */

public class MyAttetionRedPacketGroupMasterList extends BaseActivity {

    private XListView listView;
    private ChooseTransferAccountsAdapter adapter;
    private ArrayList<RedPacketGroupModel> datas;
    private ProgressBar progress;

    private static final int GET_MY_ATTETION_MASTER_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.certification_group_master));
        setContentView(R.layout.activity_choose_tranfer_account);
        initData();
        initView();
        getGroupMasterFromServer();
    }


    private void initView() {
        progress = (ProgressBar) findViewById(R.id.progress);
        listView = (XListView) findViewById(R.id.list_view);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Reuses the same request; responses clear datas before refilling, so repeated
                // loads do not duplicate rows.
                getGroupMasterFromServer();
            }

            @Override
            public void onLoadMore() {

            }
        });

        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
    }

    private void initData() {
        datas = new ArrayList<>();
        // The adapter shares datas, so what onResponse puts in it is what the list shows after
        // notifyDataSetChanged.
        adapter = new ChooseTransferAccountsAdapter(this, datas, 7);
    }

    private void getGroupMasterFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            progress.setVisibility(View.VISIBLE);
            HashMap<String, String> params = new HashMap<>();
            params.put("isAuth", "1");
            addRequest(Url.GET_MY_GROUP_MASTER, params, GET_MY_ATTETION_MASTER_REQUEST);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        // Every response is handled the same way, whatever its requestCode. Only success hides the
        // spinner, and an empty or missing data array shows the no-data status.
        if (response.optBoolean("success", false)) {
            progress.setVisibility(View.GONE);
            datas.clear();
            JSONArray data = response.optJSONArray("data");
            if (data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    datas.add(new RedPacketGroupModel(data.optJSONObject(i)));
                }
            } else {
                listView.updateStatus(R.string.no_data);
            }
            adapter.notifyDataSetChanged();
        } else {
            listView.updateStatus(R.string.no_data);
        }
        super.onResponse(response, requestCode);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Needs no extras, so every intent is accepted.
        return true;
    }


}
