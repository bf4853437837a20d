/*
 * A fragment that pages through all of the user's orders (orderState "0") in an XListView.
 * Pull-to-refresh resets startIndex to 0 and requests the first page. Load-more requests from the
 * current startIndex, and each successful reply replaces startIndex with the server's
 * nextStartIndex. Requests go through the host ShoppingOrderDetialActivity and come back to
 * onResponse, which clears the list on a first page, appends the rows and turns load-more on or
 * off. A receiver registered in onCreateView reloads from the first page whenever the order-status
 * update action is broadcast. onCreateView must run before onActivityCreated, which sets up the
 * list and only then its data.
 */
package com.quatanor.tsz.my.shoppingorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.OrderModel;
import com.quatanor.tsz.my.ShoppingOrderDetialActivity;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllOrdersFragment extends Fragment implements XListView.IXListViewListener, RequestQueue.OnResponseListener {

    /**
     * Sent with the list request and matched in onResponse to recognise the reply.
     */
    private static final int GET_ALL_MY_ORDER_REQUEST_CODE = 1;
    public static final String PARAM_PERSONAL_ID_STRING = "personalId";
    public static final String PARAM_GROUP_ID_INT = "groupId";
    public static final String PARAM_WAITER_INFO_LIST = "shopWaiterInfo";
    private View layout;
    private XListView allOrderListView;
    private ShoppingOrderDetialActivity activity;
    private ShoppingOrderDetailAdapter adapter;
    private ArrayList<OrderModel> datas;
    private BroadcastReceiver updateStatusReceiver;
    /**
     * AppraiseGoodsActivity broadcasts this same action string after a successful review, which
     * makes this list reload.
     */
    public static final String ACTION_UPDATE_SALE_MY_ORDER_LIST = "com.quatanor.tsz.my.action_update_order_status";
    private String personalId;
    private int groupId;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The arguments are optional; without them personalId stays null and groupId stays 0.
        Bundle bundle = getArguments();
        if (bundle!=null){
             personalId = bundle.getString(PARAM_PERSONAL_ID_STRING);
             groupId = bundle.getInt(PARAM_GROUP_ID_INT,0);
        }
        layout = inflater.inflate(R.layout.fragment_all_order, null);
        // If onCreateView runs again, the previous receiver is unregistered before a new one
        // replaces it, so at most one stays registered.
        if (updateStatusReceiver != null) {
            getActivity().unregisterReceiver(updateStatusReceiver);
        }
        updateStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resetting the offset makes onResponse clear the list and replace it rather than
                // append to it.
                startIndex = 0;
                getDataFromServer();
            }
        };
        getActivity().registerReceiver(updateStatusReceiver, new IntentFilter(ACTION_UPDATE_SALE_MY_ORDER_LIST));
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();

    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * The paging offset sent with each request. 0 means the first page; after each successful
     * reply it becomes the server's nextStartIndex.
     */
    private int startIndex;

    private void getDataFromServer() {
        // Nothing is sent when the user is logged out, so onResponse never runs for that attempt.
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("orderState", "0");
            params.put("startIndex", "" + startIndex);
            params.put("pageSize", "20");
            activity.addRequest(Url.MY_ORDER_LIST, params, GET_ALL_MY_ORDER_REQUEST_CODE, this);
        }
    }


    private void initView() {
        // The host must be a ShoppingOrderDetialActivity, since the cast throws otherwise and
        // every request goes through its addRequest.
        activity = (ShoppingOrderDetialActivity) getActivity();
        allOrderListView = (XListView) layout.findViewById(R.id.frag_all_order_listview);
        allOrderListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                startIndex = 0;
                // A refresh is the load-more request, issued after the offset has been reset to
                // the first page.
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getDataFromServer();
            }
        });
        allOrderListView.loading();
    }

    private void initData() {
        // The adapter holds this same list, so onResponse changes it in place and then calls
        // notifyDataSetChanged.
        datas = new ArrayList<>();
        adapter = new ShoppingOrderDetailAdapter(activity, datas);
        allOrderListView.setAdapter(adapter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in onCreateView; a recreated view unregisters the
        // previous receiver, so only the latest one remains to be unregistered here.
        getActivity().unregisterReceiver(updateStatusReceiver);
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_ALL_MY_ORDER_REQUEST_CODE:
                // On a first-page reply, both the refresh and load-more indicators stop after a 1
                // s delay; on later pages only load-more stops, and it stops at once.
                if (startIndex == 0) {
                    allOrderListView.postDelayed(() -> {
                        allOrderListView.stopRefresh();
                        allOrderListView.stopLoadMore();
                    }, 1000);
                } else {
                    allOrderListView.stopLoadMore();
                }
                if (response.optBoolean("success", false)) {
                    // Cleared before the new rows are appended, so a reload does not duplicate the
                    // rows already loaded.
                    if (startIndex == 0) {
                        datas.clear();
                        adapter.notifyDataSetChanged();
                    }
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray dataList = data.optJSONArray("dataList");
                        // A missing dataList ends the loop at once and adds no rows.
                        for (int i = 0; dataList != null && i < dataList.length(); i++) {
                            datas.add(new OrderModel(dataList.optJSONObject(i)));
                        }
                        // Example: nextStartIndex 20 turns load-more on and the next request sends
                        // 20. A value of -1, or a missing value (which defaults to 0), turns
                        // load-more off.
                        startIndex = data.optInt("nextStartIndex", 0);
                        if (startIndex == -1 || startIndex == 0) {
                            allOrderListView.setPullLoadEnable(false);
                        } else {
                            allOrderListView.setPullLoadEnable(true);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                // Runs whether or not the request succeeded.
                allOrderListView.updateStatus();
                break;
            default:
                break;
        }
    }
}
