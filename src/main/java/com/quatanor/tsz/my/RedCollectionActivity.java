/*
 * Shows the logged-in user's saved collections in a pull-to-refresh list, pages through them from
 * the server with a cursor, and deletes single entries after a confirmation dialog. onRefresh
 * resets the cursor startIndex to zero and calls CollectionItemFromServer; the reply comes back in
 * onResponse, which clears the list on a first page, appends the rows, stores the next cursor and
 * switches load-more on or off. A delete starts when the adapter calls deleteCollection, which
 * stores the id and row position that the dialog's request and its reply then use. A
 * REFRESH_COLLECTIONDATA_BROADCAST broadcast, a return from the detail screen, or a list emptied
 * by a delete each reload the first page.
 */
package com.quatanor.tsz.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.RedCollectionModel;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的收藏界面
 */

public class RedCollectionActivity extends BaseActivity implements XListView.IXListViewListener {

	/*请求从服务器获取我的收藏数据*/
	private final int  COLLECTIONRESPONSE = 1;
	/*请求从服务器删除收藏*/
	private final int  DELETECLLOCTIONRESPONSE = 2;
    /*打开收藏详情界面的requestCode*/
	public final static int COLLECION_DETIAL_RESULT_CODE = 3;
    /**
     * Request code for the search screen; its result only makes the header search box visible
     * again.
     */
    public final static int TO_SEARCH_ACTIVITY_REQUEST_CODE = 4;
	private XListView  listview;
	private BaseAdapter adapter;
	private ArrayList<RedCollectionModel> list;
    /**
     * Pending delete target, written by deleteCollection and read both when the request is built
     * and when its reply arrives.
     */
    private int id,postion;
    private LollipopDialog  deleteCollectionDialog;
    /**
     * Paging cursor: 0 means the next reply is a first page and replaces the list; after a
     * successful reply it holds the server's nextStartIndex.
     */
    private long startIndex;
    private  BroadcastReceiver receiver;
    /**
     * Action of the broadcast that reloads the list; the receiver is registered in onCreate and
     * unregistered in onDestroy.
     */
    public static String REFRESH_COLLECTIONDATA_BROADCAST = "collecion_broadcast";
    private  TextView  searchText ;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collection);
		setTitle(R.string.my_collection);
		initView();
        // Any broadcast with this action reloads from the first page, whatever its extras.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onRefresh();
            }
        };
        registerReceiver(receiver,new IntentFilter(REFRESH_COLLECTIONDATA_BROADCAST));
	}

	private void initView() {
		listview = (XListView) findViewById(R.id.collect_listview);
        // Load-more stays off until a reply reports a further page.
        listview.setPullLoadEnable(false);
		listview.setXListViewListener(this);
		View headView = getLayoutInflater().inflate(R.layout.my_collection_list_header_view, null);
		listview.addHeaderView(headView);
		list = new ArrayList<RedCollectionModel>();
		adapter = new RedCollectionAdapter(this, list);
		listview.setAdapter(adapter);
		listview.loading();
		searchText = (TextView) headView.findViewById(R.id.search_edit);
		// The search box lives in the list header; tapping it scrolls to the top, opens the search
		// screen with no transition, and hides the box until onActivityResult gets
		// TO_SEARCH_ACTIVITY_REQUEST_CODE.
		searchText.setOnClickListener(v -> {
			listview.setSelection(0);
			Intent intent = new Intent(this, SearchCollectionActivity.class);
			startActivityForResult(intent,TO_SEARCH_ACTIVITY_REQUEST_CODE);
			overridePendingTransition(0, 0);
            searchText.setVisibility(View.INVISIBLE);
		});
	}

	@Override
	public void onUserLogin(){
		listview.loading();
		super.onUserLogin();
	}
	
	/**
	 * 从服务器获取我的收藏数据，或删除一条收藏
	 */
	private void CollectionItemFromServer(int requestCode) {
		switch (requestCode) {
			case COLLECTIONRESPONSE: {
				// Without a login no request is sent, so onResponse never runs and the list keeps
				// its current state.
				if (TszApplication.getInstance().isLogin()) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("userId", TszApplication.getInstance().getLoginModel().id);
					// The cursor goes out as text; for example, after a reply with nextStartIndex
					// 20, a load-more sends "20".
					map.put("startIndex", startIndex+"");
					addRequest(Url.USER_REDFAV_INFO, map, COLLECTIONRESPONSE);

				}
				break;
			}

			case DELETECLLOCTIONRESPONSE:{
				Map<String, String> map = new HashMap<String, String>();
				// The reply to this request removes the row at the stored postion, so id and
				// postion must describe the same item.
				map.put("id", this.id + "");
				addRequest(Url.DELETE_COLLECTION_INFO, map, DELETECLLOCTIONRESPONSE);
				break;
			}

			default:
				break;

		}

	}
	

	@Override
	public void onResponse(JSONObject jsonObject, int requestCode) {
		switch (requestCode) {
			case COLLECTIONRESPONSE:
				// On a first page the refresh indicator is stopped one second later on the list's
				// message queue; later pages stop the load-more footer at once.
				if (startIndex==0){
					listview.postDelayed(() -> {listview.stopRefresh();
						listview.stopLoadMore();}, 1000);
				}else{
					listview.stopLoadMore();
				}
				if (startIndex==0){
					// The list is cleared before the success check, so a failed first-page reply
					// leaves it empty.
					list.clear();
					adapter.notifyDataSetChanged();
				}
				if (jsonObject.optBoolean("success")) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data!=null){
						JSONArray dataList = data.optJSONArray("dataList");
						if (dataList != null) {
							for (int i = 0; i < dataList.length(); i++) {
								JSONObject object = dataList.optJSONObject(i);
								RedCollectionModel redCollectionModel = new RedCollectionModel(object);
								list.add(redCollectionModel);
							}
						}
						// Holds the next cursor only when data is present; without the key optLong
						// gives 0, which turns load-more off below.
						startIndex=data.optLong("nextStartIndex");
					}
					// Example: nextStartIndex 20 enables load-more, and onLoadMore then requests
					// from 20; 0 or -1 disables it.
					if (startIndex!=0&&startIndex!=-1){
						listview.setPullLoadEnable(true);
					}else{
						listview.setPullLoadEnable(false);
					}
					adapter.notifyDataSetChanged();
				}
				// Runs on every fetch reply, successful or not, passing the no-collection text to
				// the list's status display.
				listview.updateStatus(getString(R.string.no_collection));
				break;

			case DELETECLLOCTIONRESPONSE:
				if (jsonObject.optBoolean("success")) {
					list.remove(postion);
					adapter.notifyDataSetChanged();
					// When the last row is removed, a first-page reload lets the list show its
					// empty state.
					if (list.size()==0||list.isEmpty()){  
						onRefresh();//判断当前收藏列表是否为空 为空的话  显示收藏列表布局
					}
				}
				break;
			default:
				break;
		}
		super.onResponse(jsonObject, requestCode);
	}



    /**
     * 当用户长按收藏条目的时候   让用户选择是否要删除   提供删除的对话框
     * @param id 要删除的收藏的id
     * @param postion 记录删除条目的位置  用于请求回来时来删除数据源中对应的数据
     */
    public void  deleteCollection(int id,int postion){
        // Stored before the dialog opens because the dialog's listener reads them only when the
        // positive button is pressed.
        this.id = id;
        this.postion = postion;
        deleteRedCollection();
    }
	
	private void deleteRedCollection(){
		// The dialog is built once and reused; since the listener reads id at click time, each
		// showing deletes whichever item was chosen last.
		if (deleteCollectionDialog==null){
			deleteCollectionDialog = new LollipopDialog.Builder(this)
					.setTitle(R.string.warmprompt)
					.setContent(R.string.deletercollection)
					.setPositiveButtonText(R.string.makesuredelete)
					.setDialogListener(new LollipopDialog.LollipopDialogListener() {
						
						@Override
						public void onButtonClick(LollipopDialog.ButtonId buttonId) {
							switch (buttonId) {
							case BUTTON_POSITIVE:
								CollectionItemFromServer(DELETECLLOCTIONRESPONSE);
								break;

							default:
								break;
							}
						}
					}).build();	
		} 
        deleteCollectionDialog.show();
    }

	@Override
	public boolean checkIntent(Intent intent) {
		// When no user is logged in, the login screen opens with isFromRelogin set; true is
		// returned either way.
		if (!TszApplication.getInstance().isLogin()) {
			startActivity(new Intent(this,LoginActivity.class)
					.putExtra("isFromRelogin", true));
		}
		return true;
	}

	@Override
	public void onRefresh() {
		// Resetting the cursor makes the reply replace the list instead of appending to it.
		startIndex=0;
		CollectionItemFromServer(COLLECTIONRESPONSE);
	}

	@Override
	public void onLoadMore() {
		// Keeps the cursor from the last reply, so the reply is appended.
		CollectionItemFromServer(COLLECTIONRESPONSE);
		
	}
	
	@Override
	protected int[] getStartActivityAnimation(){
		return new int[]{R.anim.anima_filter_fade_in, R.anim.anima_filter_fade_out};
	}
	@Override
	public void startActivity(Intent intent){
		super.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Any return from the detail screen reloads the first page, whatever the result code.
			case COLLECION_DETIAL_RESULT_CODE:
				onRefresh();
				break;
			case TO_SEARCH_ACTIVITY_REQUEST_CODE:
				searchText.setVisibility(View.VISIBLE);
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
