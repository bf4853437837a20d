/*
 * Shows a paged list of entries for the visited user, fetched through the host activity's request
 * queue and parsed into TaSendRedPacketModel rows for TaSendRedPacketAdapter. onCreateView only
 * inflates the layout; onActivityCreated calls initView, which reads the activity and user id,
 * configures the list, sends the first request, and then registers a refresh receiver. The
 * startIndex cursor is shared by requests and replies: 0 means the first page, which clears the
 * list, and each non-empty page sets it to the server's nextStartIndex. A broadcast with the
 * refresh action resets the cursor and reloads from the first page.
 */
package com.quatanor.tsz.personal;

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
import com.quatanor.tsz.model.TaSendRedPacketModel;
import com.quatanor.tsz.redpacketgroup.my.RedPacketPhotoAlbumActivity;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaSentRedPacketFragment extends Fragment implements XListView.IXListViewListener, RequestQueue.OnResponseListener {


    /**
     * Passed to addRequest and checked in onResponse to route this fragment's replies.
     */
    public static final int GET_SENDRED_LIST_REQUEST_CODE = 1;
    /**
     * Arguments key for the visited user's id; a missing value makes getLong return 0.
     */
    public static final String PARAM_PERSIONID_LONG = "personId";
    /**
     * Filters the sent-packet refresh action.
     */
    public static final String REFRESH_TASENDREDPACKET_RECEIVE = "tasendredpacket";
    private RedPacketPhotoAlbumActivity activity;
    private PersonalXListView listView;
    private ArrayList<TaSendRedPacketModel> list;
    private TaSendRedPacketAdapter adapter;
    private View layout;
    private BroadcastReceiver receive;
    private long personId;
    /**
     * Paging cursor; 0 requests the first page and makes the reply clear the list.
     */
    private long startIndex;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout=inflater.inflate(R.layout.fragment_ta_consume,container,false);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Unregistering here relies on activity having been set by an earlier initView; on the
        // first call receive is null and this is skipped.
        if (receive != null) {
            activity.unregisterReceiver(receive);
        }
        initView();
        receive = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resetting the cursor makes the reply replace the list rather than append.
                startIndex = 0;
                getDataFromServer();
            }
        };
        // Registered on the activity and unregistered in onDestroy.
        activity.registerReceiver(receive, new IntentFilter(REFRESH_TASENDREDPACKET_RECEIVE));
    }

    @Override
    public void onDestroy() {
        activity.unregisterReceiver(receive);
        super.onDestroy();
    }

    private void initView() {
        // activity and personId are assigned here, so initView must run before getDataFromServer
        // and before the receiver is registered.
        activity= (RedPacketPhotoAlbumActivity) getActivity();
        personId = getArguments().getLong(PARAM_PERSIONID_LONG);
        listView= (PersonalXListView) layout.findViewById(R.id.list_view);
        listView= (PersonalXListView) layout.findViewById(R.id.list_view);
        listView.setPullRefreshEnable(false);
        // Load-more stays disabled until a reply reports a usable next index.
        listView.setPullLoadEnable(false);
        // onLoadMore requests the next page with the current cursor.
        listView.setXListViewListener(this);
        listView.setTabView(activity.tabBar);
        list=new ArrayList<>();
        // The adapter shares this list, which onResponse clears and appends to.
        adapter=new TaSendRedPacketAdapter(activity,list);
        listView.setAdapter(adapter);
        // First request, sent with startIndex 0.
        getDataFromServer();
    }
    private void getDataFromServer(){
         // With no logged-in user, no request is sent and the list stays empty.
         if (TszApplication.getInstance().isLogin()){
             HashMap<String , String> params = new HashMap<>();
             params.put("userId", TszApplication.getInstance().getLoginModel().id);
             params.put("visitUserId",""+personId);
             params.put("startIndex",""+startIndex);
             activity.addRequest(Url.TA_SEND_RED, params, GET_SENDRED_LIST_REQUEST_CODE, this);
         }
    }
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        getDataFromServer();
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
      switch (requestCode){
          case GET_SENDRED_LIST_REQUEST_CODE:
              // First-page replies stop both indicators after one second; later pages only stop
              // load-more, and at once.
              if (startIndex==0){
                  listView.postDelayed(() -> {
                      listView.stopRefresh();
                      listView.stopLoadMore();
                  }, 1000L);
              }else {
                  listView.stopLoadMore();
              }
              // Clearing before appending makes a first-page reply replace all earlier rows.
              if (startIndex==0){
                  list.clear();
                  adapter.notifyDataSetChanged();
              }
              if (response.optBoolean("success")){
                  JSONObject data = response.optJSONObject("data");
                  if (data!=null){
                      final JSONArray dataList = data.optJSONArray("dataList");
                      if (dataList!=null&&dataList.length()>0){

                          for (int i = 0; i <dataList.length() ; i++) {
                              list.add(new TaSendRedPacketModel(dataList.optJSONObject(i)));
                          }

                          // optLong without a default gives 0 when the key is missing; for
                          // example, 40 enables load-more, while 0 or -1 turns it off.
                          this.startIndex=data.optLong("nextStartIndex");
                          if (startIndex!=0&&startIndex!=-1){
                              listView.setPullLoadEnable(true);
                          }else {
                              listView.setPullLoadEnable(false);
                          }
                      }else {
                          // An empty page keeps the cursor unchanged and shows the no-data status.
                          listView.updateStatus(R.string.no_data);
                      }
                      adapter.notifyDataSetChanged();
                  }
              }else {
                  // A failed reply shows no-data; a first-page request has already emptied the
                  // list.
                  listView.updateStatus(R.string.no_data);
              }
              break;
      }
    }
}
