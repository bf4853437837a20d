/*
 * Lists a seller's hot goods for one red packet group in a pull-to-refresh XListView, and adds a
 * store button to the action bar that opens CrawlerShopActivity. checkIntent reads the group id,
 * seller id and group model from the Intent, and onCreate builds the views and an adapter over the
 * shared datas list. onResume and the list's refresh and load-more callbacks call
 * getDataFromServer, and onResponse fills datas. startIndex is the shared paging cursor: 0 asks
 * for the first page, and after each successful reply it takes the server's nextStartIndex, where
 * 0 or -1 ends paging.
 */
package com.quatanor.tsz.my.shoppingorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.model.TszHotModel;
import com.quatanor.tsz.redpacketgroup.more.CrawlerShopActivity;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TszHotGoodsItemActivity extends BaseActivity {

    private XListView listView;
    private TszHotGoodsAdapter adapter;
    private ArrayList<TszHotModel> datas;
    private TextView inStoreView;

    private int groupId;
    private Long userId;
    private RedPacketGroupModel model;
    public static final String PARAM_GROUP_ID_INT = "groupId";
    public static final String PARAM_SELLER_USER_ID = "userId";
    public static final String PARAM_GROUP_MODEL_SERIALIZABLE = "model";
    public static final String PARAM_PRODUCT_ID_INTEGER = "productId";
    /**
     * Paging cursor sent as startIndex. Refresh and resume reset it to 0, and each successful
     * reply replaces it with nextStartIndex.
     */
    private int startIndex = 0;
    private ProgressBar progressBar;

    private static final int GET_HOT_LIST_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.tsz_hot_goods));
        setContentView(R.layout.activity_tsz_hot_goods);
        initView();
        initData();
        progressBar.setVisibility(View.VISIBLE);
    }

    private void initView() {
        progressBar = (ProgressBar) findViewById(R.id.progress);
        datas = new ArrayList<>();
        listView = (XListView) findViewById(R.id.tsz_hot_goods_listview);
        // Load-more stays off until a reply carries a nextStartIndex other than 0 or -1.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Resetting the cursor makes the reply clear and replace the list, while load-more
                // keeps the cursor from the last reply so new items are appended.
                startIndex = 0;
                getDataFromServer();
            }

            @Override
            public void onLoadMore() {
                getDataFromServer();
            }
        });

        inStoreView = new TextView(this);
        inStoreView.setTextColor(getResources().getColor(R.color.color_white));
        inStoreView.setTextSize(14);
        inStoreView.setText(getResources().getString(R.string.to_the_store));
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        // Horizontal padding is twice the vertical margin size, giving a wider tap target.
        inStoreView.setPadding(2 * padding, padding, 2 * padding, padding);
        inStoreView.setClickable(true);
        inStoreView.setGravity(Gravity.CENTER_VERTICAL);
        inStoreView.setOnClickListener((View v) -> {
            startActivity(new Intent(this, CrawlerShopActivity.class).putExtra("redPacketModel", model).putExtra("activityFlag", 2));
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // The button is pinned to the right edge of the action bar and centred vertically.
        getBaseActionBar().addView(inStoreView, params);
    }

    private void initData() {

        // The adapter shares the datas list, so later changes need only notifyDataSetChanged. It
        // receives model as it stands when this runs.
        adapter = new TszHotGoodsAdapter(this, datas, model);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INT, 0);
        userId = intent.getLongExtra(PARAM_SELLER_USER_ID, 0);
        model = (RedPacketGroupModel) intent.getSerializableExtra(PARAM_GROUP_MODEL_SERIALIZABLE);
        // Only a positive group id is accepted. A missing seller id falls back to 0, and a missing
        // group model leaves model null.
        return groupId > 0;
    }


    private void getDataFromServer() {
        // When the user is not logged in, nothing is sent, so the list and the progress bar stay
        // as they were.
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", "" + userId);
            params.put("groupId", groupId + "");
            // The current startIndex is sent with a page size of 20.
            params.put("startIndex", startIndex + "");
            params.put("pageSize", "20");
            addRequest(Url.GET_EXPLOSION_LIST, params, GET_HOT_LIST_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, the first included, and reloads from the first page.
        startIndex = 0;
        getDataFromServer();
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_HOT_LIST_REQUEST_CODE: {
                // The list is emptied, and the adapter notified, on every reply to a first-page
                // request, including failed ones, before any item is added.
                if (startIndex == 0) {
                    datas.clear();
                    adapter.notifyDataSetChanged();
                }
                // While the cursor is 0 or -1, both the refresh and load-more indicators stop
                // after a one-second delay. For later pages only load-more is stopped, and at
                // once.
                if (startIndex == 0 || startIndex == -1) {
                    listView.postDelayed(() -> {
                        listView.stopLoadMore();
                        listView.stopRefresh();
                    }, 1000);
                } else {
                    listView.stopLoadMore();
                }
                if (response.optBoolean("success")) {
                    // The progress bar shown in onCreate is hidden only by a successful reply.
                    progressBar.setVisibility(View.GONE);
                    JSONObject jsonObject = response.optJSONObject("data");

                    if (jsonObject != null) {
                        if (startIndex == 0) {
                            datas.clear();
                        }
                        jsonObject.optInt("count");
                        JSONArray jsonArray = jsonObject.optJSONArray("dataList");

                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                datas.add(new TszHotModel(jsonArray.optJSONObject(i)));
                            }
                        }
                    }

                    // Example: a reply with nextStartIndex 20 sets the cursor to 20 and enables
                    // load-more, so the next onLoadMore asks for startIndex 20. A missing data
                    // object or key gives 0, which ends paging.
                    startIndex = jsonObject != null ? jsonObject.optInt("nextStartIndex", 0) : 0;

                    if (startIndex == 0 || startIndex == -1) {
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    // On failure the cursor is left unchanged, and a no-hot-goods status is shown
                    // in the list.
                    listView.updateStatus(getResources().getString(R.string.no_hot_goods));
                }
            }
            break;
            default:
                break;
        }
        // Passes the reply on after local handling for every request code.
        super.onResponse(response, requestCode);
    }
}
