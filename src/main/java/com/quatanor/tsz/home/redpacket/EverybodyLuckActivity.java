/*
 * Shows a paged list of everyone's lucky-draw results for one red-packet pool start time taken
 * from the intent. onRefresh resets the page cursor and onLoadMore reuses it, and both go through
 * GetDataForService, which sends a request only when a user is logged in. onResponse clears the
 * list for a first page, appends the parsed rows, stores the server's next cursor and turns
 * load-more on or off. The list object is shared with the adapter, so each notifyDataSetChanged
 * re-reads it.
 */
package com.quatanor.tsz.home.redpacket;

import android.content.Intent;
import android.os.Bundle;
import android.widget.BaseAdapter;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.EveryOneLuckyModel;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
* 文件名：		EverybodyLuckActivity.java  
* 功能描述： 看大家的手气界面
 */
public class EverybodyLuckActivity extends BaseActivity implements XListView.IXListViewListener{
	/**
	 * 红包池参数时间
	 */
	public static final String PARAM_STARTTIME_STRING="starttime";
	
	
	/**
	 * Set in checkIntent; a missing extra makes checkIntent return false.
	 */
	private String startTime;
	
	private final int RESPONSE_LUCKEY=1;
	//手气列表数据
	private ArrayList<EveryOneLuckyModel> list;
	//listview
	private XListView listview;
	
	private BaseAdapter adapter;
	//分页起始位置
	private long startIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_everybodyluck);
		setTitle(getResources().getString(R.string.look_lucky));
		initData();
		initView();
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		list=new ArrayList<EveryOneLuckyModel>();
	}
	
	@Override
	public void onUserLogin() {
		listview.loading();
		super.onUserLogin();
	}
	
	/**
	 * 获取数据
	 */
	private void GetDataForService(){
		// Without a login no request is added.
		if (TszApplication.getInstance().isLogin()) {// 登录了
			Map<String, String> paramsMap =new HashMap<String,String>();
			paramsMap.put("cityId", TszApplication.getInstance().getLocationCityModel().id+"");
			// 0 asks for the first page; any other value is the cursor the server returned last
			// time.
			paramsMap.put("startIndex" , startIndex+"");
			paramsMap.put("startTime",startTime+"");
			addRequest(Url.EVERYONE_RED_LUCKY, paramsMap, RESPONSE_LUCKEY);
		}
	}
	
	@Override
	public void onResponse(JSONObject response, int requestCode) {
		// A first page stops both refresh and load-more one second later, while a later page stops
		// load-more at once.
		if(startIndex==0)
		{
			listview.postDelayed(() -> {
				listview.stopRefresh();
				listview.stopLoadMore();;
			}, 1000);
		}
		else
		{
			
			listview.stopLoadMore();
		}
		// A cursor of 0 marks this reply as a first page, so the old rows are dropped even when
		// the request did not succeed.
		if (startIndex==0) {
			list.clear();
			adapter.notifyDataSetChanged();
		}
		if (response.optBoolean("success")) {
			JSONObject dataJson = response.optJSONObject("data");
			if (dataJson!=null) {
				JSONArray dataListJson = dataJson.optJSONArray("dataList");
				if (dataListJson!=null) {
					for (int i = 0; i < dataListJson.length(); i++) {
						JSONObject data=dataListJson.optJSONObject(i);
						EveryOneLuckyModel everyOneLuckyModel=new EveryOneLuckyModel(data);
						list.add(everyOneLuckyModel);
					}
				}
				// optLong gives 0 when the key is missing, which also turns load-more off below.
				startIndex=dataJson.optLong("nextStartIndex");
				// Example: nextStartIndex 20 enables pull-to-load; 0 or -1 disables it.
				if (startIndex!=0&&startIndex!=-1) {
					listview.setPullLoadEnable(true);
				}else {
					listview.setPullLoadEnable(false);
				}
				// Only runs when "data" is present; a failed or empty load-more page leaves the list
				// as it was.
				adapter.notifyDataSetChanged();
			}
		}
		// Runs on success and failure alike, after the list changes above.
		listview.updateStatus();
		super.onResponse(response, requestCode);
	}
	
	/**
	 * 初始化view
	 */
	private void initView(){
		listview = (XListView) findViewById(R.id.luck_listview);
		// Load-more starts off and is turned on only once a response returns a usable cursor.
		listview.setPullLoadEnable(false);
		listview.forcedEnablePullToRefresh(true);
		listview.setXListViewListener(this);
		adapter =new EveryBodyLuckAdapter(this, list);
		listview.setAdapter(adapter);
		listview.loading();
	}
	
	@Override	
	public boolean checkIntent(Intent intent) {
		if (!TszApplication.getInstance().isLogin()) {
			// A logged-out user is sent to login, but the method still reads the start time, so
			// its result depends only on that extra.
			startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
		}
		startTime=intent.getStringExtra(PARAM_STARTTIME_STRING);
		if (startTime==null) {
			return false;
		}
		return true;
	}

	@Override
	public void onRefresh() {
		// Resetting to 0 makes onResponse treat the reply as a first page and clear the list.
		startIndex=0;
		GetDataForService();
	}

	@Override
	public void onLoadMore() {
		// Reuses the cursor stored by the last response, so the next page continues where the
		// previous one ended.
		GetDataForService();
	}
	

}
