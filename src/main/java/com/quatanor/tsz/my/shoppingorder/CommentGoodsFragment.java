/*
 * Shows a paged list of the user's orders requested with order state 3, inside a
 * ShoppingOrderDetialActivity whose addRequest sends each request and hands the reply to
 * onResponse. onCreateView reads the personal and group ids from the arguments, inflates the
 * layout and registers a receiver that reloads from the first page on
 * ACTION_UPDATE_SALE_MY_ORDER_LIST. onActivityCreated then wires up the XListView and its adapter,
 * and onDestroy unregisters the receiver. The startIndex field holds the paging position: a reload
 * resets it to 0, and each successful page replaces it with the server's nextStartIndex.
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

public class CommentGoodsFragment extends Fragment implements XListView.IXListViewListener, RequestQueue.OnResponseListener {

    private XListView allOrderListView;
    private ShoppingOrderDetailAdapter adapter;
    /**
     * Broadcasting this action makes the registered receiver reset startIndex to 0 and fetch the
     * first page again.
     */
    public static final String ACTION_UPDATE_SALE_MY_ORDER_LIST = "com.quatanor.tsz.my.action_update_order_status";
    private BroadcastReceiver updateStatusReceiver;

    private ArrayList<OrderModel> datas;
    /**
     * Tag sent with the list request so onResponse can recognise its reply.
     */
    private static final int GET_ALL_MY_ORDER_REQUEST_CODE = 1;
    private static final String PARAM_PERSONAL_ID_STRING = "personalId";
    private static final String PARAM_GROUP_ID_INT = "groupId";
    /**
     * Offset of the next page to request, where 0 means the first page; onResponse also uses it to
     * tell a reload reply from a load-more reply.
     */
    private int startIndex;
    private View layout;
    private String personalId;
    private int groupId;
    private ShoppingOrderDetialActivity activity;
    public static final String PARAM_WAITER_INFO_LIST = "shopWaiterInfo";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            personalId = bundle.getString(PARAM_PERSONAL_ID_STRING);
            groupId = bundle.getInt(PARAM_GROUP_ID_INT, 0);
        }
        layout = inflater.inflate(R.layout.fragment_all_order, null);
        // If the view is created again while a receiver from an earlier call is still registered,
        // that receiver is removed first so only one stays registered.
        if (updateStatusReceiver != null) {
            getActivity().unregisterReceiver(updateStatusReceiver);
        }
        updateStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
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

    /**
     * Requests one page of 20 orders in state 3 starting at startIndex, but only when logged in.
     * It needs activity, which initView sets, and the reply arrives in onResponse under
     * GET_ALL_MY_ORDER_REQUEST_CODE.
     */
    private void getDataFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("orderState", "3");
            params.put("startIndex", startIndex + "");
            params.put("pageSize", "20");
            activity.addRequest(Url.MY_ORDER_LIST, params, GET_ALL_MY_ORDER_REQUEST_CODE,
                    this);
        }

    }

    private void initView() {
        activity = ((ShoppingOrderDetialActivity) getActivity());
        allOrderListView = (XListView) layout.findViewById(R.id.frag_all_order_listview);
        // Pull-to-refresh resets startIndex to 0 and then runs the same fetch as load-more, so
        // both paths go through getDataFromServer.
        allOrderListView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                startIndex = 0;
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
        // initData runs after initView, so the adapter receives the activity cast there;
        // onResponse fills this list and then notifies that adapter.
        datas = new ArrayList<>();

        adapter = new ShoppingOrderDetailAdapter(activity, datas);
        allOrderListView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(updateStatusReceiver);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_ALL_MY_ORDER_REQUEST_CODE:
                // startIndex still holds the offset of the request this reply answers. For a first
                // page, both the refresh and load-more indicators stop after a 1000 ms delay,
                // while a later page stops load-more at once.
                if (startIndex == 0) {
                    allOrderListView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            allOrderListView.stopRefresh();
                            allOrderListView.stopLoadMore();
                        }
                    }, 1000);
                } else {
                    allOrderListView.stopLoadMore();
                }
                if (response.optBoolean("success", false)) {
                    // A first-page reply replaces the list instead of appending to it.
                    if (startIndex == 0) {
                        datas.clear();
                        adapter.notifyDataSetChanged();
                    }
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        int count = data.optInt("count");
                        JSONArray dataList = data.optJSONArray("dataList");
                        // A data object without dataList adds nothing here.
                        for (int i = 0; dataList != null && i < dataList.length(); i++) {
                            datas.add(new OrderModel(dataList.optJSONObject(i)));
                        }

                        // A missing nextStartIndex reads as 0. Load-more is enabled for any value
                        // other than 0 and -1. For example, nextStartIndex 20 enables it and the
                        // next load-more requests startIndex 20, while 0 or -1 disables it.
                        startIndex = data.optInt("nextStartIndex", 0);
                        if (startIndex != -1 && startIndex != 0) {
                            allOrderListView.setPullLoadEnable(true);
                        } else {
                            allOrderListView.setPullLoadEnable(false);
                        }

                        adapter.notifyDataSetChanged();
                    }

                }
                // Runs for every reply to this request, whether it succeeded or not.
                allOrderListView.updateStatus();
                break;
            default:
                break;
        }
    }
}
