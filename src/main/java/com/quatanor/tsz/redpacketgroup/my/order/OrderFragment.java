/*
 * Lists one group's orders filtered by an order state, loading them in batches with
 * pull-to-refresh and load-more on an XListView. The state and group id arrive as fragment
 * arguments. A pull refresh restarts from index 0 and broadcasts a refresh action that
 * OrderActivity listens for to reload its tab dots. A receiver for state changes reloads the list
 * from the start when the reported source state concerns this page. Only the newest request's
 * response updates the list, and the next start index from the server decides whether load-more
 * stays on.
 */
package com.quatanor.tsz.redpacketgroup.my.order;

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
import android.widget.BaseAdapter;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.OrderModel;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderFragment extends Fragment {
    /**
     * A state-change broadcast is read for a sourceState extra, while the refresh broadcast sent
     * here carries no extras.
     */
    public static final String ACTION_ORDER_STATE_CHANGED = "com.quatanor.tsz.action/ActionOrderStateChanged";
    public static final String ACTION_REFRESH_DATA = "com.quatanor.tsz.action/ActionRefressgh";

    public static final String PARAM_ORDER_STATE_INTEGER = "orderState";
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";

    private int orderState;
    private int groupId;

    private XListView listView;
    private BaseAdapter adapter;
    private List<OrderModel> datas;
    /**
     *  orderState 0-全部 1-待发货 2-待自提 3-退款  4 -已完成
     * */
    public OrderFragment() {

    }

    /**
     * Server cursor for the next batch, where 0 means start over; requestSeq counts requests so
     * older responses can be told apart.
     */
    private int startIndex;
    private int requestSeq;

    private BroadcastReceiver receiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            orderState = bundle.getInt(PARAM_ORDER_STATE_INTEGER, 0);
            groupId = bundle.getInt(PARAM_GROUP_ID_INTEGER, 0);
        }

        datas = new ArrayList<>();

        listView = (XListView) inflater.inflate(R.layout.fragment_sales_order, container, false);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                getActivity().sendBroadcast(new Intent(ACTION_REFRESH_DATA));

                // Resetting the cursor makes the shared load path replace the list instead of
                // appending to it.
                startIndex = 0;
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getDataFromServer();
            }
        });
        adapter = new OrderListAdapter(getActivity(), datas, groupId);
        listView.setAdapter(adapter);

        listView.loading();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only source states 1 and 4 trigger a reload. A change from 1 reloads the all,
                // wait-deliver and wait-take pages, and a change from 4 reloads the all,
                // chargeback and completed pages. Any other or missing source is ignored.
                int source = intent.getIntExtra("sourceState", 0);
                if (source == 1) {
                    if (orderState == 1 || orderState == 2 || orderState==0) {
                        startIndex = 0;
                        getDataFromServer();
                    }
                } else if (source == 4) {
                    if (orderState == 4 || orderState == 3 || orderState==0 ) {
                        startIndex = 0;
                        getDataFromServer();
                    }
                }
            }
        };
        // Registered here and unregistered in onDestroyView, so the registration lasts as long as
        // the view.
        getActivity().registerReceiver(receiver, new IntentFilter(ACTION_ORDER_STATE_CHANGED));

        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(receiver);
    }

    private void getDataFromServer() {
        // Without a group id, no request is made and the list is left as it is.
        if (groupId == 0) return;

        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId + "");
        params.put("orderState", orderState + "");
        params.put("startIndex", startIndex +"");
        // Capturing the cursor and sequence now ties the response to this request even if
        // startIndex changes before the response arrives.
        final int requestStartIndex = startIndex;
        final int seq = ++requestSeq;
        ((RootActivity) getActivity()).addRequest(Url.GET_EXPLOSION_ORDER, params, 0, (JSONObject response, int requestCode) -> {
            // A response to a request that a newer request has replaced is ignored.
            if (seq != requestSeq) return;
            // A first-batch response stops both the refresh and load-more indicators after one
            // second; a later batch stops only load-more, at once.
            if (requestStartIndex == 0) {
                listView.postDelayed(() -> {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }, 1000);
            } else {
                listView.stopLoadMore();
            }

            boolean success = response.optBoolean("success",false);

            if (success) {
                // The list is cleared only when a successful first-batch response arrives, so old
                // rows stay on screen while a refresh is in flight or if it fails.
                if (requestStartIndex == 0) {
                    datas.clear();
                }
                JSONObject responseData = response.optJSONObject("data");
                if (responseData != null) {
                    JSONArray array = responseData.optJSONArray("dataList");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            datas.add(new OrderModel(array.optJSONObject(i)));
                        }
                    }
                    // nextStartIndex becomes the cursor, and -1, 0 or a missing value turns
                    // load-more off. For example, 20 turns load-more on, and the next pull sends
                    // startIndex 20. If data is absent, the cursor and load-more state stay
                    // unchanged.
                    startIndex = responseData.optInt("nextStartIndex", 0);
                    if (startIndex != -1 && startIndex != 0) {
                        listView.setPullLoadEnable(true);
                    } else {
                        listView.setPullLoadEnable(false);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            // Runs for every current response, whether it succeeded or not.
            listView.updateStatus();
        });
    }
}
