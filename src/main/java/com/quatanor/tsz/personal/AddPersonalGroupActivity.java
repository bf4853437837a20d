/*
 * Shows the red-packet groups that belong to the user whose id arrives in the intent, fetched from
 * the server page by page into an XListView. Pull-to-refresh resets the paging cursor to 0 and
 * loads again, load-more sends the cursor the server returned last, and a broadcast with
 * ACTION_REFRESH_ADD_GROUP_STATUS reloads from the current cursor. Each response entry is parsed
 * as a RedPacketGroupModel and copied into a MoreRedPacketGroupModel, so the shared
 * MoreRedPacketGroupListAdapter can show it. The receiver registered in onCreate is unregistered
 * in onDestroy.
 */
package com.quatanor.tsz.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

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
 * 添加的个人主页的群
 */
public class AddPersonalGroupActivity extends BaseActivity {

    /**
     * Tags the group-list request so its response can be told apart from other requests made
     * through addRequest.
     */
    private static final int GET_USER_RED_PACKET_REQUEST_CODE = 0x11;
    public static final String ACTION_REFRESH_ADD_GROUP_STATUS = "com.quatanor.tsz.action.ActionRefreshAddGroupStatus";
    public static final String PARAM_USER_ID_LONG = "userId";
    private BroadcastReceiver receiver;
    private long personalId;
    private XListView listView;
    private MoreRedPacketGroupListAdapter adapter;
    private List<MoreRedPacketGroupModel> modelList;
    /**
     * Paging cursor sent as "startIndex". 0 marks the first page, and a page fetched with 0
     * replaces the list instead of appending to it.
     */
    private int startIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_personal_group);
        initView();
        initData();
        listView.loading();
        //注册刷新广播接收者
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getRedGroupDataFromServer();
            }
        };
        // Any component may send this action to make the list reload. The registration is undone
        // in onDestroy.
        registerReceiver(receiver, new IntentFilter(ACTION_REFRESH_ADD_GROUP_STATUS));
    }

    private void initView() {
        listView = (XListView) findViewById(R.id.list_view);
        setTitle(R.string.channel_3);
    }


    private void initData() {
        modelList = new ArrayList<>();
        adapter = new MoreRedPacketGroupListAdapter(this, modelList, false, 1, 0);
        // Load-more stays off until a response reports a further page through nextStartIndex.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Resetting the cursor makes the response handler clear modelList before it adds
                // the first page, so a refresh never duplicates rows.
                startIndex = 0;
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getRedGroupDataFromServer();
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // A missing extra reads as 0, which the return value treats as an invalid intent.
        personalId = intent.getLongExtra(PARAM_USER_ID_LONG, 0);
        return personalId != 0;
    }

    private void getRedGroupDataFromServer() {
        // When not logged in, no request is sent and the list's loading state is left as it is.
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_USER_ID_LONG, "" + personalId);
            params.put("startIndex", "" + startIndex);
            addRequest(Url.MY_RED_PACKET_GROUP_INFO, params, GET_USER_RED_PACKET_REQUEST_CODE,
                    (JSONObject response, int requestCode) -> {
                        //查询完数据得到响应后,停止旋转
                        if (startIndex == 0 || startIndex == -1) {
                            // On a first or final page, the spinners stop after one second instead
                            // of at once.
                            listView.postDelayed(() -> {
                                listView.stopLoadMore();
                                listView.stopRefresh();
                            }, 1000);
                        } else {
                            listView.stopLoadMore();
                        }
                        //如果有相对应的数据
                        if (response.optBoolean("success", false)) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                // Only a first-page response clears the list. Responses for later
                                // pages append to it.
                                if (startIndex == 0) {
                                    modelList.clear();
                                }
                                JSONArray dataList = data.optJSONArray("dataList");
                                if (dataList != null) {
                                    for (int i = 0; i < dataList.length(); i++) {
                                        //将我的红包群的数据转换成more页面的赋值
                                        RedPacketGroupModel model = new RedPacketGroupModel(dataList.optJSONObject(i));
                                        // Created from null and then filled field by field from
                                        // the parsed group, with busiId turned into a String.
                                        MoreRedPacketGroupModel moreRedPacketGroupModel = new MoreRedPacketGroupModel(null);
                                        moreRedPacketGroupModel.setAuthType(model.getAuthType());
                                        moreRedPacketGroupModel.setBrandContent(model.getBrandContent());
                                        moreRedPacketGroupModel.setGroupId(model.getId());
                                        moreRedPacketGroupModel.setUserId(model.getUserId());
                                        moreRedPacketGroupModel.setBusiId("" + model.getBusiId());
                                        moreRedPacketGroupModel.setLogoUrl(model.getLogoURl()); //头像
                                        moreRedPacketGroupModel.setCountNumber(model.getCountNumber()); //团成员
                                        modelList.add(moreRedPacketGroupModel);
                                    }
                                }
                                // A missing nextStartIndex counts as 0, the same as the end of the
                                // data. For example, a reply of 20 enables load-more and the next
                                // call sends startIndex=20, while 0 or -1 disables it.
                                startIndex = data.optInt("nextStartIndex", 0);
                                //如果搜索到最后一个,startIndex返回0
                                if (startIndex == 0 || startIndex == -1) {
                                    listView.setPullLoadEnable(false);
                                } else {
                                    listView.setPullLoadEnable(true);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                        // Runs for failed or empty responses as well, so the list status is always
                        // updated after a reply.
                        listView.updateStatus();
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
