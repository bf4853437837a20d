/*
 * Lets the user pick one of their red packet groups and returns its id to the caller with result
 * code 200. Loading goes through the XListView listener: onRefresh resets startIndex and calls
 * onLoadMore, which sends the group request. The reply is parsed into RedPacketGroupModel objects
 * shown by GroupListAdapter. Tapping a row returns that row's group id and closes without
 * animation. If a response leaves exactly one group, that group is returned without user input.
 * checkIntent opens the login screen for logged-out users, and onUserLogin starts the load again.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//选择红包群组的界面
public class SelectGroupListActivity extends BaseActivity {
    private BaseAdapter adapter;
    private List<RedPacketGroupModel> datas;
    private XListView listView;
    /**
     * The only assignment in this class sets it to 0, so each response is treated as a first page
     * and clears the list before adding.
     */
    private int startIndex;
    public static final String RESULT_GROUP_ID_INTEGER = "resultGroupId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.red_packet_group);
        setContentView(R.layout.activity_select_group_list);
        initData();
        initView();
        // Must follow initView, which creates listView and attaches the listener that does the
        // fetching.
        listView.loading();
    }

    private void initData() {
        datas = new ArrayList<>();
        adapter = new GroupListAdapter();
    }

    @Override
    public void onUserLogin() {
        listView.loading();
    }

    private void initView() {
        listView = (XListView) findViewById(R.id.list_view);
        // Load-more is off because the request sends no paging parameters and every group arrives
        // in one reply.
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                startIndex = 0;
                onLoadMore();
            }

            @Override
            public void onLoadMore() {
                getDataFromServer();
            }
        });
    }

    private void getDataFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            // Sends no parameters under request code 0 and handles the reply inline.
            addRequest(Url.MY_RED_PACKET_GROUP_INFO, null, 0, (response, requestCode) -> {
                if (startIndex == 0) {
                    // On a first-page load, refresh and load-more indicators are stopped after a
                    // one-second delay.
                    listView.postDelayed(() -> {
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }, 1000);
                } else {
                    listView.stopLoadMore();
                }
                // A failed reply leaves the current list untouched, but the status update and the
                // single-group check below still run.
                if (response.optBoolean("success", false)) {
                    if (startIndex == 0) {
                        // Clearing first keeps a refresh from appending duplicates of groups
                        // already shown.
                        datas.clear();
                    }
                    JSONObject dataObj = response.optJSONObject("data");
                    if (dataObj != null) {
                        JSONArray dataList = dataObj.optJSONArray("dataList");
                        if (dataList != null) {
                            for (int i = 0; i < dataList.length(); i++) {
                                datas.add(new RedPacketGroupModel(dataList.optJSONObject(i)));
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                listView.updateStatus();
                // Exactly one group is returned at once; zero or several leave the list for the
                // user. This also fires after a failed reply if the list still holds a single
                // earlier group.
                if (datas.size() == 1) {
                    setResult(200, new Intent().putExtra(RESULT_GROUP_ID_INTEGER, datas.get(0).getId()));
                    finish();
                    // Called after finish to suppress the exit animation.
                    overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
                }
            });
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        if (!TszApplication.getInstance().isLogin()) {
            // true is still returned, so this screen opens behind the login screen. Requests are
            // skipped until login, and onUserLogin then reloads.
            startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
        }
        return true;
    }

    private class GroupListAdapter extends BaseAdapter implements View.OnClickListener {
        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows do not use getItem or getItemId; each row's model travels in the content view's
            // tag.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                //这里使用的是我的群红包条目
                view = LayoutInflater.from(SelectGroupListActivity.this).inflate(R.layout.group_list_item, null);
                view.setTag(new ViewHolder(view));
            }
            RedPacketGroupModel data = datas.get(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            MediaUtil.displayImage(data.getLogoURl(), holder.thumbView);
            holder.personalCountView.setText(getString(R.string._ren, data.getCountNumber()));
            holder.groupNameView.setText(TextFormat.formatNickName(data.getBrandContent(), 15));
            // The last row shows line2 instead of line1, so the list ends with a different
            // divider.
            if (position == datas.size() - 1) {
                holder.line1.setVisibility(View.GONE);
                holder.line2.setVisibility(View.VISIBLE);
            } else {
                holder.line1.setVisibility(View.VISIBLE);
                holder.line2.setVisibility(View.GONE);
            }
            // The tag is reset on every bind, so a recycled row always carries the model it
            // currently shows.
            holder.contentLayout.setTag(data);
            return view;
        }

        @Override
        public void onClick(View view) {
            RedPacketGroupModel data = (RedPacketGroupModel) view.getTag();
            setResult(200, new Intent().putExtra(RESULT_GROUP_ID_INTEGER, data.getId()));
            finish();
            overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
        }

        private class ViewHolder {
            public View contentLayout;
            public ImageView thumbView;
            public TextView groupNameView;
            public TextView personalCountView;
            public View line1, line2;

            public ViewHolder(View view) {
                contentLayout = view.findViewById(R.id.content_layout);
                // Set once per inflated row; every row shares the adapter as listener, which reads
                // the model back from the tag.
                contentLayout.setOnClickListener(GroupListAdapter.this);
                thumbView = (ImageView) view.findViewById(R.id.red_packet_group_logo);
                groupNameView = (TextView) view.findViewById(R.id.red_packet_group_name);
                personalCountView = (TextView) view.findViewById(R.id.person_count);
                line1 = view.findViewById(R.id.line1);
                line2 = view.findViewById(R.id.line2);
            }
        }
    }
}
