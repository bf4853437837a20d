/*
 * Shows a paged list of orders requested with orderState "2". The orders are loaded through the
 * host ShoppingOrderDetialActivity's request queue and shown by a ShoppingOrderDetailAdapter over
 * the shared datas list. onCreateView reads the arguments and registers a receiver that reloads
 * from the first page. onActivityCreated then resets the offset and runs initView, which sets
 * activity, before initData, which needs activity to build the adapter. Refresh and load-more call
 * getDataFromServer, whose reply reaches onResponse, where startIndex decides whether to replace
 * or append and whether more pages remain.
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

public class WaitTakeFragment extends Fragment implements XListView.IXListViewListener, RequestQueue.OnResponseListener {

    private View layout;
    private XListView                allOrderListView;
    /**
     * Offset sent as "startIndex": 0 asks for the first page and makes the reply replace the list,
     * a positive value appends, and -1 marks that everything is loaded.
     */
    private int                      startIndex;
    /**
     * The same list object is handed to the adapter, so onResponse changes it in place and then
     * notifies the adapter.
     */
    private ArrayList<OrderModel>    datas;
    private ShoppingOrderDetailAdapter        adapter;
    private static final int GET_WAIT_TAKE_ORDER_REQUEST_CODE = 1;
    private static final String PARAM_GROUP_ID_INT = "groupId";
    private BroadcastReceiver updateStatusReceiver;
    private ShoppingOrderDetialActivity activity;
    private String personalId;
    private int groupId;
    public static final String PARAM_WAITER_INFO_LIST = "shopWaiterInfo";
    public static final String ACTION_UPDATE_SALE_MY_ORDER_LIST = "com.quatanor.tsz.my.action_update_order_status";
    public static final String PARAM_PERSONAL_ID_STRING = "personalId";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            personalId = bundle.getString(PARAM_PERSONAL_ID_STRING);
            groupId = bundle.getInt(PARAM_GROUP_ID_INT, 0);
        }

        layout = inflater.inflate(R.layout.fragment_all_order, null);
        // If the view is created again for the same fragment, the earlier receiver is dropped
        // first so that only one stays registered.
        if (updateStatusReceiver != null) {
            getActivity().unregisterReceiver(updateStatusReceiver);
        }
        updateStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resetting to 0 makes the reply clear and reload the list from the top instead of
                // appending to it.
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
        startIndex = 0;
        initView();
        initData();
    }

    private void getDataFromServer() {
        // Nothing is requested when the user is not logged in, so the list keeps its current
        // content.
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            //1饮单 2待取 3已供 0删单 -1全部
            params.put("orderState", "2");
            params.put("startIndex", startIndex + "");
            params.put("pageSize", "20");
            // activity is assigned in initView, so this must not run before initView; the reply
            // comes back to this fragment's onResponse with the code checked there.
            activity.addRequest(Url.MY_ORDER_LIST, params, GET_WAIT_TAKE_ORDER_REQUEST_CODE, this);
        }
    }

    @Override
    public void onRefresh() {
    }

    private void initView() {
        // The host must be a ShoppingOrderDetialActivity, or this cast throws ClassCastException.
        activity = (ShoppingOrderDetialActivity) getActivity();
        allOrderListView = (XListView) layout.findViewById(R.id.frag_all_order_listview);
        allOrderListView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Refresh shares the load-more path and differs only by first resetting the
                // offset.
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
        adapter = new ShoppingOrderDetailAdapter(activity, datas);
        allOrderListView.setAdapter(adapter);
    }


    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_WAIT_TAKE_ORDER_REQUEST_CODE:
                // For a first page, both indicators are stopped after a 1000 ms delay; a later
                // page only stops load-more, and does so at once.
                if (startIndex == 0) {
                    allOrderListView.postDelayed(() -> {
                        allOrderListView.stopRefresh();
                        allOrderListView.stopLoadMore();
                    }, 1000);
                } else {
                    allOrderListView.stopLoadMore();
                }
                if (response.optBoolean("success")) {
                    // A first-page reply replaces the old rows rather than adding to them.
                    if (startIndex == 0) {
                        datas.clear();
                        adapter.notifyDataSetChanged();
                    }
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        // count is the total; startIndex advances to the number of loaded items,
                        // or -1 once everything has been loaded.
                        int count = data.optInt("count");
                        JSONArray dataList = data.optJSONArray("dataList");
                        if (dataList != null) {
                            for (int i = 0; i < dataList.length(); i ++) {
                                datas.add(new OrderModel(dataList.optJSONObject(i)));
                            }
                        }
                        // With count 45 and pages of 20, the offset goes from 0 to 20, then to 40,
                        // and the third page of 5 brings the size to 45, which is not below count,
                        // so it becomes -1; an empty or missing dataList also gives -1.
                        startIndex = (dataList != null && dataList.length() > 0 && datas.size() < count) ? datas.size() : -1;
                        // Load-more is turned off when the offset is 0 or -1, that is when
                        // nothing more remains to load.
                        if (startIndex == -1 || startIndex == 0) {
                            allOrderListView.setPullLoadEnable(false);
                        } else {
                            allOrderListView.setPullLoadEnable(true);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                // Runs on every reply with this code, including failed ones and ones without data,
                // in which case startIndex keeps its previous value.
                allOrderListView.updateStatus();
                break;
            default:
                break;

        }


    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, so the receiver does not outlive the
        // fragment.
        getActivity().unregisterReceiver(updateStatusReceiver);
    }
}
