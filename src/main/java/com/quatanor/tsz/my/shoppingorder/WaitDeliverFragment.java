/*
 * Lists the user's orders with orderState 1, twenty at a time, through the host activity's request
 * queue. onCreateView reads arguments and registers a broadcast receiver, onActivityCreated wires
 * the list and an empty adapter, and loads start from pull-to-refresh, pull-to-load or that
 * broadcast. onResponse merges each page into the shared list and replaces the cursor with the one
 * the server sends. startIndex is the cursor that the request, the receiver and the response
 * handler all share; 0 means first page.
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

public class WaitDeliverFragment extends Fragment implements XListView.IXListViewListener, RequestQueue.OnResponseListener{

    private static final String PARAM_GROUP_ID_INT = "groupId";
    public static final String PARAM_PERSONAL_ID_STRING = "personalId";
    public static final String PARAM_WAITER_INFO_LIST = "shopWaiterInfo";
    /**
     * Request code that onResponse matches to recognise replies to this fragment's order request.
     */
    private static final int GET_WAIT_DELIVER_ORDER_REQUEST_CODE = 1;
    /**
     * Broadcast action that makes this fragment reload from the first page.
     */
    public static final String ACTION_UPDATE_SALE_MY_ORDER_LIST = "com.quatanor.tsz.my.action_update_order_status";

    private ShoppingOrderDetailAdapter adapter;
    private ArrayList<OrderModel> datas;
    private XListView allOrderListView;
    /**
     * Sent as startIndex; 0 asks for the first page and makes a successful reply replace the list,
     * otherwise the reply's rows are appended.
     */
    private int startIndex;
    private View layout;
    private String personalId;
    private int groupId;
    /**
     * Set in initView; used to send requests and to unregister the receiver.
     */
    private ShoppingOrderDetialActivity activity;
    private BroadcastReceiver updateStatusReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments!=null){
            personalId = arguments.getString(PARAM_PERSONAL_ID_STRING);
            groupId = arguments.getInt(PARAM_GROUP_ID_INT, 0);
        }
        layout = inflater.inflate(R.layout.fragment_all_order, null);
        // Any broadcast resets paging and reloads the first page. The receiver is registered once,
        // on the first onCreateView, and removed in onDestroy.
        if (updateStatusReceiver == null) {
            updateStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    startIndex = 0;
                    getDataFromServer();
                }
            };
            getActivity().registerReceiver(updateStatusReceiver, new IntentFilter(ACTION_UPDATE_SALE_MY_ORDER_LIST));
        }
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the activity captured in initView, which must have run for this to work.
        activity.unregisterReceiver(updateStatusReceiver);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
    }

    /**
     * When not logged in nothing is sent and no onResponse follows.
     */
    private void getDataFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("orderState", "1");
            params.put("startIndex", startIndex+"");
            params.put("pageSize", "20");           //要取的记录数量
            activity.addRequest(Url.MY_ORDER_LIST, params, GET_WAIT_DELIVER_ORDER_REQUEST_CODE, this);
        }
    }

    private void initData() {
        datas = new ArrayList<>();
        adapter  = new ShoppingOrderDetailAdapter(activity, datas);
        allOrderListView.setAdapter(adapter);
    }

    private void initView() {
        // The host must be a ShoppingOrderDetialActivity, or this cast throws.
        activity = (ShoppingOrderDetialActivity) getActivity();
        allOrderListView = (XListView) layout.findViewById(R.id.frag_all_order_listview);
        allOrderListView.loading();
        allOrderListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Refresh is the load-more path with the cursor reset to the first page.
                startIndex = 0;
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getDataFromServer();
            }
        });
        allOrderListView.setPullLoadEnable(true);
        allOrderListView.setPullRefreshEnable(true);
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
            case GET_WAIT_DELIVER_ORDER_REQUEST_CODE:
                // Runs for success and failure alike; startIndex still holds the value that was
                // requested. A first page stops both indicators after 1 s, later pages stop
                // load-more at once.
                if (startIndex == 0) {
                    allOrderListView.postDelayed(() -> {
                        allOrderListView.stopRefresh();
                        allOrderListView.stopLoadMore();
                    }, 1000);
                } else {
                    allOrderListView.stopLoadMore();
                }
                JSONObject jsonObject;
                if (response.optBoolean("success")) {
                    // Only a successful first page clears old rows, so a failed refresh leaves the
                    // list as it was.
                    if (startIndex == 0) datas.clear();
                    jsonObject = response.optJSONObject("data");
                    if (jsonObject != null) {
                        jsonObject.optInt("count");
                        JSONArray dataJsonArray = jsonObject.optJSONArray("dataList");
                        // A data object without dataList adds nothing here.
                        for (int i = 0; dataJsonArray != null && i < dataJsonArray.length(); i++) {
                            JSONObject data = dataJsonArray.optJSONObject(i);
                            OrderModel dataModel = new OrderModel(data);
                            datas.add(dataModel);
                        }
                        // The reply's cursor is the next page; -1 or 0 turns pull-to-load off.
                        startIndex = jsonObject.optInt("nextStartIndex", 0);
                        if (startIndex == -1 || startIndex == 0) {
                            allOrderListView.setPullLoadEnable(false);
                        } else {
                            allOrderListView.setPullLoadEnable(true);
                        }
                    }
                    // Redraws only on success, after clearing and appending are done.
                    adapter.notifyDataSetChanged();
                }
                allOrderListView.updateStatus();
                break;
            default:
                break;
        }
    }
}
