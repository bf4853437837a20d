/*
 * Shows one group's waiters, fetched from the server into a list that the adapter reads directly,
 * with a footer row for adding more. Refresh and load-more both call getDataFromServer, which
 * clears and refills the shared list and then notifies the adapter. Adding waiters runs from
 * addWaiter to the member picker, then to onActivityResult, which posts the chosen ids and reloads
 * the list. A row click in the adapter starts the manage screen with request code 26505, and its
 * result also arrives in onActivityResult. The groupId read in checkIntent is sent with every
 * request.
 */
package com.quatanor.tsz.redpacketgroup.my.waiter;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.GroupMemberModel;
import com.quatanor.tsz.model.WaiterModel;
import com.quatanor.tsz.redpacketgroup.member.GroupMemberActivity;
import com.quatanor.tsz.redpacketgroup.my.TransactionHelpDialog;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaiterListActivity extends BaseActivity {

    /**
     * Intent key for the group id; checkIntent rejects a missing or zero value.
     */
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    /**
     * Request code for the member picker; 26505 is the one the adapter uses.
     */
    private static final int START_GROUP_MEMBER_REQUEST_CODE = 1;
    private int groupId;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place and never
     * replaced.
     */
    private List<WaiterModel> datas;
    private BaseAdapter adapter;
    private XListView listView;
    private TszLoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_waiter);
        setContentView(R.layout.activity_waiter);
        initActionBar();
        // initData must run before initView, because initView hands the adapter created here to
        // the list view.
        initData();
        initView();
    }

    private void initActionBar() {
        ImageView helpView = new ImageView(this);
        helpView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
        // The left padding is twice the margin, which puts more space between the icon and
        // whatever sits to its left.
        helpView.setPadding(2 * padding, padding, padding, padding);
        helpView.setClickable(true);
        helpView.setImageResource(R.mipmap.sned_ad_red_packet_boom_help);
        helpView.setBackgroundResource(R.drawable.lollipop_button_selector);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // ALIGN_PARENT_END exists only from API 17; older devices use only the right-alignment
        // rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        helpView.setOnClickListener(view -> new TransactionHelpDialog(this, getString(R.string.waiter_help_title), getString(R.string.waiter_help_content)).show());
        getBaseActionBar().addView(helpView, params);
    }

    private void initData() {
        datas = new ArrayList<>();
        adapter = new WaiterListAdapter(this, datas, groupId);
    }

    private void initView() {
        dialog = new TszLoadingDialog.Builder(this).setCancelable(false).setHint(R.string.please_wait).build();
        listView = (XListView) findViewById(R.id.list_view);
        // Only pull-to-refresh is enabled, and both callbacks end in a full reload rather than
        // paging.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // Refresh reuses onLoadMore, so both paths call getDataFromServer.
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getDataFromServer();
            }
        });
        // Footer row reuses the item layout as an "add waiter" button
        View footerView = LayoutInflater.from(this).inflate(R.layout.waiter_list_item, null);
        ((ImageView) footerView.findViewById(R.id.thumb)).setImageResource(R.mipmap.add_photo);
        // The status text and the divider are hidden, so the footer shows only the add icon and
        // the hint text.
        footerView.findViewById(R.id.status).setVisibility(View.GONE);
        footerView.findViewById(R.id.line1).setVisibility(View.GONE);
        TextView remarkView = (TextView) footerView.findViewById(R.id.remark);
        remarkView.setTextColor(ContextCompat.getColor(this, R.color.color_light_grey));
        remarkView.setText(R.string.add_waiter);
        footerView.setClickable(true);
        footerView.findViewById(R.id.content_layout).setOnClickListener(view -> {
            addWaiter(view);
        });
        // Passing false makes the footer row not selectable; clicks are handled by the listener on
        // content_layout.
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(adapter);
        listView.loading();
    }

    /**
     * Each current waiter becomes a locked entry. For example, three waiters give three locked
     * members that the picker will not let be chosen again.
     */
    final void addWaiter(View v) {
        // Current waiters are passed as locked so they cannot be selected again
        ArrayList<GroupMemberModel> lockList = new ArrayList<>();
        for (WaiterModel data : datas) {
            lockList.add(new GroupMemberModel(data.userId, data.remarks, data.headPic));
        }
        startActivityForResult(new Intent(this, GroupMemberActivity.class)
                .putExtra("isSelectedModel", true)
                .putExtra("groupId", groupId)
                .putExtra("isGroupMaster", true)
                .putExtra("lockList", lockList), START_GROUP_MEMBER_REQUEST_CODE);
    }

    private void getDataFromServer() {
        // With groupId 0 no request is sent, and the list stays as it is.
        if (groupId != 0) {
            Map<String, String> params = new HashMap<>();
            params.put("groupId", "" + groupId);
            params.put("isFull", "1");
            addRequest(Url.GET_REDGROUP_WAITER_LIST, params, 0, (response, requestCode) -> {
                // Stopping the refresh animation is delayed by one second and happens whether or
                // not the request succeeded.
                listView.postDelayed(() -> listView.stopRefresh(), 1000L);
                if (response.optBoolean("success", false)) {
                    // The list is cleared only on success, so a failed response leaves the earlier
                    // entries on screen.
                    datas.clear();
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray dataList = data.optJSONArray("dataList");
                        if (dataList != null) {
                            for (int i = 0; i < dataList.length(); i++) {
                                // Each array element becomes one WaiterModel in server order.
                                datas.add(new WaiterModel(dataList.optJSONObject(i)));
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                // The status update and dialog dismissal run on both success and failure. This
                // also closes the dialog shown while waiters were being added.
                listView.updateStatus();
                dialog.dismiss();
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker signals success with result code 200, not RESULT_OK.
        if (requestCode == START_GROUP_MEMBER_REQUEST_CODE && resultCode == 200) {
            List<GroupMemberModel> list = (ArrayList<GroupMemberModel>) data.getSerializableExtra("result_Datas");
            if (list != null) {
                dialog.show();
                StringBuilder sb = new StringBuilder();
                // Each id is followed by a comma, and the last comma is cut off below. For
                // example, ids 5 and 9 build "5,9," and send "5,9".
                for (GroupMemberModel model : list) {
                    sb.append(model.getUserId()).append(",");
                }
                Map<String, String> params = new HashMap<>();
                params.put("memberIds", sb.substring(0, sb.length() - 1));
                params.put("groupId", "" + groupId);
                // On success the dialog stays open until getDataFromServer's callback dismisses
                // it. On failure it is closed here.
                addRequest(Url.ADD_WAITER, params, 0, (response, responseCode) -> {
                    if (response.optBoolean("success", false)) {
                        getDataFromServer();
                    } else {
                        dialog.dismiss();
                    }
                });
            }
        } else if (requestCode == 26505 && resultCode == 200) {
            // Returned from ManageWaiterActivity started by the adapter
            boolean isChangeInfo = data.getBooleanExtra("isChangeInfo", false);
            // The list is reloaded only when the manage screen reports that something changed.
            if (isChangeInfo) {
                getDataFromServer();
            }
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // A missing extra defaults to 0, which makes this return false.
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        return groupId != 0;
    }
}
