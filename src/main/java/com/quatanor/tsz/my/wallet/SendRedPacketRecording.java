/*
 * Shows a paged list of the red packets the logged-in user has sent, under a header that sums them
 * up. onCreate builds the views and the adapter, then asks for the first page. Pull-to-refresh and
 * load-more both end in getDateFromServer, and startIndex serves as the paging cursor between
 * requests. onResponse either replaces or appends rows in the list it shares with
 * SendRedPacketRecordingAdapter, fills the header only for the first page, and turns load-more on
 * or off from the server's next index. groupId is also read from each response and sent back on
 * the next request.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.BrandModel;
import com.quatanor.tsz.model.SentRedPacketModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.view.TszProgress;

import extra.view.CircleImageView;
import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendRedPacketRecording extends BaseActivity{
    private XListView listView;
    private ArrayList<SentRedPacketModel> datas;
    private BrandModel brandModel;
    private TextView timeView;
    private TextView amountView;
    private TextView sendNumView;
    private TextView sendRedNumView;
    private CircleImageView thumbView;
    private TextView userNameView;
    private SendRedPacketRecordingAdapter adapter;
    private TszProgress progress;
    /**
     * Tags the page request so that onResponse can tell its reply apart from others.
     */
    private static final int GET_SENT_RED_PACKET_REQUEST_CODE = 1;

    /**
     * Paging cursor: 0 means the first page, and after each reply it holds the server's
     * nextStartIndex.
     */
    private int startIndex;
    /**
     * Starts at 0 for the first request, then takes the value of variableMap.groupId from each
     * reply and sends it on later pages.
     */
    private int groupId;
    private String brandContent;
    private double countAmount;
    private int countNumber;
    private String logoURl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.have_send_red_packet));
        setContentView(R.layout.activity_send_red_packet_recording);
        startIndex = 0;
        // initView must run first, because it creates datas and listView, which initData hands to
        // the adapter.
        initView();
        initData();
        getDateFromServer();
    }

    /**
     * Asks for 20 rows from startIndex. When no one is logged in, nothing is sent and the list
     * stays empty.
     */
    private void getDateFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userId", TszApplication.getInstance().getLoginModel().id);
            params.put("startIndex", startIndex + "");
            params.put("groupId", groupId + "");
            params.put("inputFlag", "1");
            params.put("pageSize", "20");
            addRequest(Url.USER_REDADVERT_STATISTICS, params, GET_SENT_RED_PACKET_REQUEST_CODE);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_SENT_RED_PACKET_REQUEST_CODE:
                // startIndex still holds the index of this request here, because it is only
                // overwritten further down. For a first page, the refresh and load-more indicators
                // stop after 1000 ms; for later pages, load-more stops at once.
                if (startIndex == 0) {
                    listView.postDelayed(() -> {
                        listView.stopLoadMore();
                        listView.stopRefresh();
                    }, 1000);
                } else {
                    listView.stopLoadMore();
                }
                // When success is false, the list, the header and the progress view are left as
                // they were.
                if (response.optBoolean("success", false)) {
                    // A first-page reply replaces the rows, and later pages append to them.
                    if (startIndex == 0) {
                        datas.clear();
                    }
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        // The brand model and the logo are pushed to the adapter so that row taps
                        // can pass them on.
                        brandModel = new BrandModel(data.optJSONObject("variableMap"));
                        adapter.getBrandModel(brandModel);
                        adapter.notifyDataSetChanged();
                        JSONObject variableMap = data.optJSONObject("variableMap");
                        countAmount = variableMap.optDouble("countAmount");
                        countNumber = variableMap.optInt("countNumber");
                        groupId = variableMap.optInt("groupId");
                        logoURl = variableMap.optString("logoURl");
                        // The header totals, logo and brand text come only from the first page, so
                        // appended pages never change them.
                        if (startIndex == 0) {
                            amountView.setText(countAmount + "");
                            sendRedNumView.setText(getResources().getString(R.string.send_red_num, countNumber));
                            MediaUtil.displayImage(logoURl, thumbView);
                            adapter.setLogo(logoURl);
                            adapter.notifyDataSetChanged();
                            brandContent = variableMap.optString("brandContent");
                            userNameView.setText(brandContent);
                        }
                        JSONArray dataList = data.optJSONArray("dataList");
                        for (int i = 0; i < dataList.length(); i++) {
                            datas.add(new SentRedPacketModel(dataList.optJSONObject(i)));
                        }
                        // This becomes the next request's cursor. For example, if nextStartIndex
                        // is 20, the next load-more asks from 20, while -1, or 0 when the key is
                        // missing, turns load-more off.
                        startIndex = data.optInt("nextStartIndex");
                        if (startIndex == -1 || startIndex == 0) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }
                        adapter.notifyDataSetChanged();
                        progress.loadingSuccess();
                    } else {
                        progress.loadingFailed();
                    }
                }
                break;
        }
        // The base class handles the response too, after this handling, whatever the request code.
        super.onResponse(response, requestCode);
    }

    private void initData() {
        // The adapter keeps this same list instance, so rows added to datas show up after
        // notifyDataSetChanged.
        adapter = new SendRedPacketRecordingAdapter(this, datas);
        listView.setAdapter(adapter);
    }

    private void initView() {
        datas = new ArrayList<>();
        listView = (XListView)findViewById(R.id.list_view);
        // A refresh resets the cursor to 0 and then goes through the load-more path, so both fetch
        // the same way.
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                startIndex = 0;
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getDateFromServer();
            }
        });
        progress = (TszProgress) findViewById(R.id.progress);
        // The header is inflated without a parent and added above the rows, and its child views
        // are kept in fields for onResponse to fill.
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.send_red_packet_header_layout, null);
        amountView = (TextView) view.findViewById(R.id.amout);
        sendRedNumView = (TextView) view.findViewById(R.id.send_red_num);
        timeView = (TextView) view.findViewById(R.id.time);
        thumbView = (CircleImageView) view.findViewById(R.id.user_thumb);
        userNameView = (TextView) view.findViewById(R.id.user_name);
        listView.addHeaderView(view);
    }

    /**
     * Any intent is accepted, since this screen reads no extras.
     */
    @Override
    public boolean checkIntent(Intent intent) {
        return true;
    }
}
