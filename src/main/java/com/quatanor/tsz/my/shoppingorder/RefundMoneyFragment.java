/*
 * Shows a paged list of the signed-in user's orders, requested with orderState "4", in an
 * XListView, and refreshes it on pull, on load-more and on a broadcast. The host must be a
 * ShoppingOrderDetialActivity: its addRequest sends each request, and the reply comes back to
 * onResponse with GET_ALL_MY_ORDER_REQUEST_CODE. The field startIndex is the paging cursor that
 * all of these paths share. A refresh, the broadcast and the first load set it to 0, each response
 * replaces it with the server's nextStartIndex, and a value of 0 tells onResponse to treat the
 * reply as a first page. The receiver is registered in onCreate and unregistered in onDestroy.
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

public class RefundMoneyFragment extends Fragment implements XListView.IXListViewListener, RequestQueue.OnResponseListener {

    private static final String PARAM_GROUP_ID_INT = "groupId";
    public static final String PARAM_PERSONAL_ID_STRING = "personalId";
    /**
     * onResponse matches this code, which keeps these replies apart from any other request sent
     * through the same listener.
     */
    private static final int GET_ALL_MY_ORDER_REQUEST_CODE = 1;

    private String personalId;
    private int groupId;
    private View layout;
    private ShoppingOrderDetialActivity activity;
    private XListView allOrderListView;

    /**
     * The same list object is handed to the adapter in initData and then changed in place, so it
     * must not be replaced after that point.
     */
    private ArrayList<OrderModel> datas;

    private ShoppingOrderDetailAdapter adapter;
    /**
     * 请求参数 读取数据的开始位置的索引
     */
    private int startIndex;

    /**
     * Any broadcast with this action reloads the list from the first page.
     */
    public static final String ACTION_UPDATE_SALE_MY_ORDER_LIST = "com.quatanor.tsz.my.action_update_order_status";

    public static final String PARAM_WAITER_INFO_LIST = "shopWaiterInfo";

    private BroadcastReceiver updateStatusReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            personalId = bundle.getString(PARAM_PERSONAL_ID_STRING);
            groupId = bundle.getInt(PARAM_GROUP_ID_INT, 0);
        }

        layout = inflater.inflate(R.layout.fragment_all_order, null);

        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With the cursor at 0, the first reply clears the list and ends the refresh animation.
        startIndex = 0;
        // initView must run before initData, because initData uses both activity and
        // allOrderListView, which initView assigns.
        initView();
        initData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startIndex = 0;
                // This uses the activity field, which is only set once initView has run.
                getDataFromServer();
            }
        };
        // The receiver is registered on the host activity, and onDestroy unregisters it there.
        getActivity().registerReceiver(updateStatusReceiver, new IntentFilter(ACTION_UPDATE_SALE_MY_ORDER_LIST));
    }

    /**
     * 请求订单列表
     */
    private void getDataFromServer() {
        // When the user is not logged in, no request is sent and onResponse is never called.
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("orderState", "4");
            // All paging parameters go out as strings, for example a cursor of 20 is sent as "20"
            // together with a page size of "20".
            params.put("startIndex", startIndex + "");
            params.put("pageSize", "20");
            activity.addRequest(Url.MY_ORDER_LIST, params, GET_ALL_MY_ORDER_REQUEST_CODE, this);
        }
    }

    private void initView() {

        // This cast throws ClassCastException if the fragment is hosted by any other activity.
        activity = (ShoppingOrderDetialActivity) this.getActivity();

        allOrderListView = (XListView) layout.findViewById(R.id.frag_all_order_listview);
        allOrderListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A refresh resets the cursor and then takes the load-more path, so both gestures
                // fetch through getDataFromServer.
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

        datas = new ArrayList<>();
        // The adapter receives the datas list itself, so notifyDataSetChanged shows whatever
        // onResponse has added to it.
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
                // This step runs even when the request failed. On a first page both indicators
                // stop after a 1000 ms delay, while later pages stop load-more straight away.
                if (startIndex == 0) {
                    allOrderListView.postDelayed(() -> {
                        allOrderListView.stopRefresh();
                        allOrderListView.stopLoadMore();
                    }, 1000);
                } else {
                    allOrderListView.stopLoadMore();
                }
                // If the success flag is missing or false, the list is left as it was.
                if (response.optBoolean("success", false)) {
                    if (startIndex == 0) {
                        // The old rows are cleared so that a refresh replaces the list instead of
                        // appending a duplicate copy.
                        datas.clear();
                        adapter.notifyDataSetChanged();
                    }

                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        /**
                         * 所有订单总数
                         */
                        int count = data.optInt("count");
                        JSONArray dataList = data.optJSONArray("dataList");
                        // A data object without dataList adds nothing here.
                        for (int i = 0; dataList != null && i < dataList.length(); i++) {
                            datas.add(new OrderModel(dataList.optJSONObject(i)));
                        }
                        // If the key is missing, the cursor becomes 0, so the next reply is
                        // treated as a first page and clears the list. For example, if the server
                        // returns 20, the next load-more sends startIndex "20".
                        startIndex = data.optInt("nextStartIndex", 0);

                        // Load-more stays disabled once every order is loaded (startIndex -1) or
                        // nothing was loaded.
                        if (startIndex == -1 || startIndex == 0) {
                            allOrderListView.setPullLoadEnable(false);
                        } else {
                            allOrderListView.setPullLoadEnable(true);
                        }

                        adapter.notifyDataSetChanged();
                    }
                }
                // This runs after every reply, whether it succeeded or not.
                allOrderListView.updateStatus();
                break;
        }
    }
}
