/*
 * Shows one paged list of reviews for a group, its kind set by the Type and groupId arguments.
 * Pull-to-refresh, load-more and a refresh broadcast all end in getDataFromServer, which sends
 * groupId, the startIndex cursor and a numeric type code. The response either replaces or extends
 * datas and moves startIndex to the server's next index. The broadcast receiver is registered when
 * the view is created and unregistered when it is destroyed.
 */
package com.quatanor.tsz.redpacketgroup.my.reviews;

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
import com.quatanor.tsz.model.UserReviewsModel;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserReviewsFragment extends Fragment {

    public static final String PARAM_TYPE_ENUM = "type";    // UserReviewsFragment.Type; 当前fragment类型
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";      // int

    private Type type;
    private int groupId;

    private XListView listView;
    /**
     * Paging cursor: 0 asks for the first page, and each successful response replaces it with
     * nextStartIndex.
     */
    private int startIndex;
    private BroadcastReceiver receiver;

    private List<UserReviewsModel> datas;
    private BaseAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        type = (Type) getArguments().getSerializable(PARAM_TYPE_ENUM);
        groupId = getArguments().getInt(PARAM_GROUP_ID_INTEGER);
        View view = inflater.inflate(R.layout.fragment_user_reviews, container, false);

        listView = (XListView) view.findViewById(R.id.list_view);
        // Load-more stays off until a response reports a further page.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A refresh resets the cursor to the first page and then takes the load-more path.
                startIndex = 0;
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getDataFromServer();
            }
        });

        datas = new ArrayList<>();
        adapter = new UserReviewsListAdapter(getActivity(), groupId, datas, type);
        listView.setAdapter(adapter);
        listView.loading();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startIndex = 0;
                getDataFromServer();
            }
        };
        // Each view creation registers a new receiver, and onDestroyView unregisters it, so the
        // two calls stay paired.
        getActivity().registerReceiver(receiver, new IntentFilter("com.quatanor.tsz.action/ActionUserReviewsRefresh"));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(receiver);
    }

    private void getDataFromServer() {

        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId + "");
        params.put("startIndex", startIndex + "");

        // The server receives each list kind as a type code: 0, 1 or 2, in enum order.
        switch (type) {
            case TYPE_WAIT_REVIEW:
                params.put("type", "0");
                break;
            case TYPE_MY_FAVORABLE_COMMENT:
                params.put("type", "1");
                break;
            case TYPE_NOT_ENTERED_REVIEWS:
                params.put("type", "2");
                break;
        }

        ((RootActivity) getActivity()).addRequest(Url.GET_REVIEW_LIST, params, 0, (response, requestCode) -> {

                    // For a first-page load, the refresh and load-more indicators stop after a 1 s
                    // delay; later pages stop load-more at once.
                    if (startIndex == 0) {
                        listView.postDelayed(() -> {
                            listView.stopRefresh();
                            listView.stopLoadMore();
                        }, 1000);
                    } else {
                        listView.stopLoadMore();
                    }
                    // When the request is not successful, the rows and paging state are left as
                    // they were, and only the list status is updated.
                    if (response.optBoolean("success", false)) {

                        // A first-page result replaces the list instead of appending to it.
                        if (startIndex == 0) {
                            datas.clear();
                        }

                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            JSONArray dataList = data.optJSONArray("dataList");
                            if (dataList != null) {
                                for (int i = 0; i < dataList.length(); i++) {
                                    datas.add(new UserReviewsModel(dataList.optJSONObject(i)));
                                }
                            }
                            // For example, a nextStartIndex of 20 makes the next load send 20 and
                            // enables load-more. A value of 0 or -1, or no value at all, disables
                            // load-more, and the cursor then sits at a first-page or -1 value.
                            startIndex = data.optInt("nextStartIndex", 0);
                            if (startIndex == -1 || startIndex == 0) {
                                listView.setPullLoadEnable(false);
                            } else {
                                listView.setPullLoadEnable(true);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    listView.updateStatus();
                });
    }

    public enum Type {
        TYPE_WAIT_REVIEW, TYPE_MY_FAVORABLE_COMMENT, TYPE_NOT_ENTERED_REVIEWS;
    }
}
