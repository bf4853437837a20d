/*
 * Shows a paged list of entries for the visited user, fetched through the host activity's request
 * queue and parsed into TaReceiveRedModel rows. onCreateView must run first because it stores the
 * layout, the user id and the activity, which onActivityCreated then uses to set up the list,
 * request the first page and register a refresh receiver. The startIndex cursor is shared by every
 * request: 0 means the first page, which clears the list, and each non-empty page replaces it with
 * the server's nextStartIndex. A broadcast with the refresh action resets the cursor and reloads
 * from the first page.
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
import com.quatanor.tsz.model.TaReceiveRedModel;
import com.quatanor.tsz.redpacketgroup.my.RedPacketPhotoAlbumActivity;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaReceiveRedPacketFragment extends Fragment implements RequestQueue.OnResponseListener, XListView.IXListViewListener {
    private TaReceiveRedPacketAdapter adapter;
    private ArrayList<TaReceiveRedModel> list;
    /**
     * Paging cursor sent with each request; 0 requests the first page and makes onResponse clear
     * the list before appending.
     */
    private long startIndex;

    /**
     * Passed to addRequest and matched in onResponse to route this fragment's replies.
     */
    public static final int TARECEIVERED_RESPOSE_CODE = 1;
    /**
     * Broadcast action that resets paging and reloads the first page.
     */
    public static final String  REFRESH_TARECEIVEREDPACKET_RECEIVE = "tareceiveredpacket";
    /**
     * Arguments key for the visited user's id; a missing value falls back to 0.
     */
    public static final String  PARAMS_PERSONER_ID_LONG = "personId";


    private RedPacketPhotoAlbumActivity activity;
    private PersonalXListView listView;
    private long personId;
    private BroadcastReceiver receiver;
    private View layout;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout=inflater.inflate(R.layout.fragment_ta_consume,container,false);
        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments Bundle.
        personId = getArguments().getLong(PARAMS_PERSONER_ID_LONG, 0);
        // The cast requires the host to be a RedPacketPhotoAlbumActivity, which supplies
        // addRequest, tabBar and the receiver registration.
        activity= (RedPacketPhotoAlbumActivity) getActivity();
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
        // If onActivityCreated runs again on the same instance, the earlier receiver is
        // unregistered so only one stays registered.
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resetting the cursor makes the next response clear the list instead of
                // appending.
                startIndex = 0;
                getDataFromServer();
            }
        };
        // Registered on the activity, not the fragment, and unregistered in onDestroy.
        activity.registerReceiver(receiver, new IntentFilter(REFRESH_TARECEIVEREDPACKET_RECEIVE));
    }

    @Override
    public void onDestroy() {
        activity.unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void initView() {
        listView= (PersonalXListView) layout.findViewById(R.id.list_view);
    }


    /**
     * The adapter wraps the same list that onResponse fills, so each change must be followed by
     * notifyDataSetChanged.
     */
    private void initData() {
        list=new ArrayList<>();
        adapter=new TaReceiveRedPacketAdapter(list,activity);

        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                startIndex=0;
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getDataFromServer();
            }
        });
        // Pull-to-load stays off until a response reports a usable next index.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setTabView(activity.tabBar);
        listView.setAdapter(adapter);
        // First request, sent with startIndex 0.
        getDataFromServer();
    }
    /**
     * When no user is logged in, no request is sent and onResponse never runs, so the list stays
     * empty.
     */
    public void getDataFromServer(){
        if (TszApplication.getInstance().isLogin()){
            HashMap<String,String> map=new HashMap<>();
            map.put("userId",TszApplication.getInstance().getLoginModel().id);
            map.put("visitUserId",personId+"");
            map.put("startIndex",startIndex+"");
            activity.addRequest(Url.TA_RECEIVE_RED,map,TARECEIVERED_RESPOSE_CODE,this);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {


        switch (requestCode){
            case TARECEIVERED_RESPOSE_CODE:
                // A first-page reply stops the refresh and load-more indicators after a one-second
                // delay; later pages stop load-more at once.
                if (startIndex==0){
                    listView.postDelayed(() -> {
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }, 1000L);
                }else {
                    listView.stopLoadMore();
                }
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
                                list.add(new TaReceiveRedModel(dataList.optJSONObject(i)));
                            }


                            // For example, nextStartIndex 20 enables loading more, while 0, -1 or
                            // a missing value (defaulting to 0) disables it.
                            this.startIndex=data.optLong("nextStartIndex",0);
                            if (startIndex!=0&&startIndex!=-1){
                                listView.setPullLoadEnable(true);
                            }else {
                                listView.setPullLoadEnable(false);
                            }
                        }else {
                            // An empty page leaves startIndex unchanged and shows the no-data
                            // status.
                            listView.updateStatus(R.string.no_data);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    // A reply without success shows no-data; on a first page the list has already
                    // been cleared.
                    listView.updateStatus(R.string.no_data);
                }
                break;
        }

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        getDataFromServer();
    }
}
