/*
 * Shows, for one industry passed in the launch intent, two lists of red packet groups: a header
 * list of the user's own groups and a paged, pull-to-refresh list of more groups below it.
 * onCreate builds the lists' data and adapters, wires the views, requests the header list and
 * registers a broadcast receiver that reloads both lists. Both server calls go through addRequest
 * with distinct request codes, and onResponse routes each reply by code into the matching model
 * list before notifying its adapter. The field startIndex is shared by the pager, the refresh
 * listener, the receiver and the response handler, and holds the offset for the next page request.
 */
package com.quatanor.tsz.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.MoreRedPacketGroupModel;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.redpacketgroup.more.MoreRedPacketGroupListAdapter;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity combines the two lists in one scrolling view, with the header list placed inside
 * the XListView's header.
 */
public class HomeMoreRedPacketActivity extends BaseActivity{

    public static final String USER_ID_LONG = "userId";
    public static final String INDUSTRY_ID_STRING = "industryId";
    public static final String INDUSTRY_NAME_STRING = "industryName";
    private static final int GET_RED_PACKET_GROUP_LIST_REQUEST_CODE = 1;
    private static final int GET_MORE_RED_PACKET_GROUP_LIST_REQUEST_CODE = 2;
    private MoreRedPacketGroupListAdapter moreRedAdapter;
    private XListView moreRedListView;
    /**
     * Holds the offset of the next more-groups page; 0 means the first page, and it is reset to 0
     * by refresh and by the broadcast.
     */
    private int startIndex = 0;
    private MyFightRedPacketAdapter adapter;
	private List<MoreRedPacketGroupModel> moreRedModelList;
	private List<RedPacketGroupModel> myFightRedModelList;
    private String industryId = "";
	private String industryName = "";
    /**
     * Any component broadcasting this action makes the activity reload both lists from the first
     * page.
     */
    public static final String ACTION_REFRESH_RED_GROUP_LIST = "com.quatanor.tsz.action/refreshGroupStatus";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_more_red_packet);
		setTitle(industryName);
        // initData must run before initView, because initView hands the adapters it creates to the
        // list views.
        initData();
        initView();
        getRedPacketGroupListFromServer();
        receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Resetting to 0 first makes the more-groups response clear the old rows instead
				// of appending to them.
				startIndex = 0;
				getRedPacketGroupListFromServer();
				getMoreRedPacketGroupListFromServer();
			}
		};
		registerReceiver(receiver, new IntentFilter(ACTION_REFRESH_RED_GROUP_LIST));
    }

	/**
	 * Kept as a field so onDestroy can unregister the same instance registered in onCreate.
	 */
	private BroadcastReceiver receiver;

    private void initView() {
		//加载已经抢过红包的群组列表
		View headerView = LayoutInflater.from(this).inflate(R.layout.my_fight_red_packet_layout, null);
		ListView fightListView = (ListView) (headerView.findViewById(R.id.my_fight_red_packet_group_listview));
		fightListView.setAdapter(adapter);

		//加载更多红包群组列表
        moreRedListView = (XListView) findViewById(R.id.more_red_packet_group_listview);
		moreRedListView.addHeaderView(headerView);
        moreRedListView.setPullLoadEnable(false);
        moreRedListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A refresh is a load of the first page, so it reuses onLoadMore after resetting
                // the offset.
                startIndex = 0;
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getMoreRedPacketGroupListFromServer();
            }
        });
        moreRedListView.setAdapter(moreRedAdapter);
        moreRedListView.loading();
    }

    private void initData() {
		myFightRedModelList = new ArrayList<>();
		adapter = new MyFightRedPacketAdapter(HomeMoreRedPacketActivity.this, myFightRedModelList);
        moreRedModelList = new ArrayList<>();
        // Integer.parseInt throws NumberFormatException when industryId is not a decimal integer,
        // for example when it is still the empty default.
        moreRedAdapter = new MoreRedPacketGroupListAdapter(this, moreRedModelList, true, Integer.parseInt(industryId));
	}

	@Override
    public void onResponse(JSONObject response, int requestCode) {
        super.onResponse(response, requestCode);
		boolean success = false;
        JSONObject dataJson;
		JSONArray dataListJson;
        switch (requestCode){
            case GET_RED_PACKET_GROUP_LIST_REQUEST_CODE:
				success = response.optBoolean("success", false);
				if (success) {
					// The header list is replaced, not appended, and only after a successful
					// reply, so a failed reply leaves the old rows shown.
					myFightRedModelList.clear();
					dataJson = response.optJSONObject("data");
					if (dataJson != null) {
						dataListJson = dataJson.optJSONArray("dataList");
						if (dataListJson != null) {
							for (int i = 0; i < dataListJson.length(); i++) {
								myFightRedModelList.add(new RedPacketGroupModel(dataListJson.optJSONObject(i)));
							}
						}
					}
					adapter.notifyDataSetChanged();
				}
                break;
            case GET_MORE_RED_PACKET_GROUP_LIST_REQUEST_CODE:
                // startIndex still holds the offset this reply was requested with, so 0 here means
                // a refresh or first load whose spinner is stopped after a 1000 ms delay.
                if (startIndex == 0) {
                    moreRedListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            moreRedListView.stopRefresh();
                            moreRedListView.stopLoadMore();
                        }
                    }, 1000);
                }else{
                    moreRedListView.stopLoadMore();
                }
                success = response.optBoolean("success", false);
                if (success){
                    dataJson = response.optJSONObject("data");
                    if (dataJson != null){
                        // A first-page reply replaces the rows, while later pages are appended to
                        // the existing ones.
                        if (startIndex == 0){
							moreRedModelList.clear();
                        }
                        dataListJson = dataJson.optJSONArray("dataList");
                        if (dataListJson != null){
                            for (int i = 0; i < dataListJson.length(); i++) {
								moreRedModelList.add(new MoreRedPacketGroupModel(dataListJson.optJSONObject(i)));
							}
                            // The server's next offset drives paging; for example nextStartIndex
                            // 20 enables pull-to-load and the next request sends startIndex=20,
                            // while a missing value (read as 0) or -1 disables it. If dataList is
                            // absent, startIndex keeps its old value.
                            startIndex = dataJson.optInt("nextStartIndex", 0);
                            if (startIndex != 0 && startIndex != -1){
                                moreRedListView.setPullLoadEnable(true);
                            }else{
                                moreRedListView.setPullLoadEnable(false);
                            }
                        }
                        moreRedAdapter.notifyDataSetChanged();
                    }
                }else{
                    moreRedListView.updateStatus();
                }
                break;
        }
    }

	@Override
	public boolean checkIntent(Intent intent) {
		// industryName may come back null; only a missing industry id makes the intent be
		// rejected.
		industryId = intent.getStringExtra(INDUSTRY_ID_STRING);
		industryName = intent.getStringExtra(INDUSTRY_NAME_STRING);
		return industryId != null;
	}

	private void getRedPacketGroupListFromServer(){
		// When the user is not logged in no request is sent and the header list keeps its current
		// rows.
		if (TszApplication.getInstance().isLogin()){
			Map<String, String> params = new HashMap<>();
			String userId = TszApplication.getInstance().getLoginModel().id;
			params.put(USER_ID_LONG, userId+"");
			params.put(INDUSTRY_ID_STRING, industryId);
			// Asks for up to 10000 groups in one page, so this list is never paged.
			params.put("pageSize", 10000+"");
			addRequest(Url.MY_FIGHT_RED_PACKET_GROUP_LIST, params, GET_RED_PACKET_GROUP_LIST_REQUEST_CODE, this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
	}

	private void getMoreRedPacketGroupListFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> params = new HashMap<>();
            String userId = TszApplication.getInstance().getLoginModel().id;
            params.put(USER_ID_LONG, userId + "");
            params.put("startIndex", startIndex + "");
            // The more-groups list is also filtered by the current location city, unlike the
            // header list request.
            params.put("cityId", TszApplication.getInstance().getLocationCityModel().id + "");
            params.put("industryId", industryId);
            addRequest(Url.MORE_RED_PACKET_GROUP, params, GET_MORE_RED_PACKET_GROUP_LIST_REQUEST_CODE, this);
        }
    }
}
