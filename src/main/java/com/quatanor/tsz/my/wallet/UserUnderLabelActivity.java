/*
 * Lists the members under one label of a group and opens a member's personal page when one is
 * tapped. checkIntent reads the group and label ids from the intent, and the single request that
 * onCreate sends uses both. Paging and pull-to-refresh are off, so each reply fills the whole list
 * at once. The inner adapter reads the activity's datas list, and each recycled row carries the
 * member it currently shows, so a tap opens the right profile.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.GroupMemberModel;
import com.quatanor.tsz.personal.PersonalActivity;
import com.quatanor.tsz.util.MediaUtil;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserUnderLabelActivity extends BaseActivity {
    /**
     * These intent extra keys must match what callers put; PARAM_GROUP_ID_INT is also the
     * request's parameter name.
     */
    public static final String PARAM_GROUP_ID_INT = "groupId";
    public static final String PARAM_LABEL_ID_INT = "labelId";
    private int groupId;
    private int groupLabel;
    private XListView listView;
    private LabelMembersAdapter adapter;
    private ArrayList<GroupMemberModel> datas;
    private ProgressBar progress;
    private static final int GET_ALL_MEMBER_IN_TAG_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.label_member));
        setContentView(R.layout.activity_label_member_list);
        initData();
        // The adapter must exist before initView attaches it, and initView creates datas before
        // the list first asks getCount.
        initView();
        getAllMemberInTag();
    }

    private void initData() {
        adapter = new LabelMembersAdapter();
    }

    private void initView() {
        datas = new ArrayList<>();
        listView = (XListView) findViewById(R.id.list_view);
        progress = (ProgressBar) findViewById(R.id.progress);
        // Both gestures are off because one request returns every member of the label.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INT, 0);
        groupLabel = intent.getIntExtra(PARAM_LABEL_ID_INT, 0);
        // A missing extra reads as 0, so the intent passes only when both ids are present and
        // nonzero.
        return groupId != 0 && groupLabel != 0;
    }

    private void getAllMemberInTag() {
        // When no one is logged in, no request is sent and the progress bar is not shown here.
        if (TszApplication.getInstance().isLogin()) {
            progress.setVisibility(View.VISIBLE);
            HashMap<String, String> params = new HashMap<>();
            params.put(PARAM_GROUP_ID_INT, groupId+ "");
            params.put("groupLabel", groupLabel+ "");
            addRequest(Url.GAT_GROUP_TAG_ALL_MEMBER, params, GET_ALL_MEMBER_IN_TAG_REQUEST_CODE);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        // A successful reply rebuilds the list from scratch, and the progress bar is hidden only
        // on this path.
        if (response.optBoolean("success", false)) {
            datas.clear();
            JSONArray array = response.optJSONArray("data");
            progress.setVisibility(View.GONE);
            // A present but empty array gives an empty list with no status text, while a missing
            // array or a failed reply shows R.string.label_no_member.
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    GroupMemberModel model = new GroupMemberModel(array.optJSONObject(i));
                    datas.add(model);
                }
                adapter.notifyDataSetChanged();
            } else {
                listView.updateStatus( R.string.label_no_member);
            }
        } else {
            listView.updateStatus( R.string.label_no_member);
        }
        // The base class also sees every response after this handling.
        super.onResponse(response, requestCode);
    }

    private class LabelMembersAdapter extends BaseAdapter implements View.OnClickListener {
        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int i) {
            return datas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(UserUnderLabelActivity.this, R.layout.label_members_item, null);
                holder.thumbLogo = (ImageView) view.findViewById(R.id.thumb);
                holder.nickName = (TextView) view.findViewById(R.id.nick_name);
                view.setTag(holder);
                // The listener is attached once per inflated row, and holder.data is refreshed on
                // each bind, so the click follows the row's current member.
                view.setOnClickListener(this);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            GroupMemberModel model = datas.get(position);
            holder.data = model;
            MediaUtil.displayImage(model.getHeadPic(), holder.thumbLogo);
            holder.nickName.setText(model.getNickName());
            return view;
        }

        @Override
        public void onClick(View view) {
            // Opens the member's personal page, passing this group's id and the member's user id.
            ViewHolder holder = (ViewHolder) view.getTag();
            startActivity(new Intent(UserUnderLabelActivity.this, PersonalActivity.class)
                    .putExtra("groupId", groupId)
                    .putExtra("personalId", holder.data.getUserId()));
        }

        /**
         * Holds the row's views and the member it is bound to, for reuse and for clicks.
         */
        private class ViewHolder{
            private ImageView thumbLogo;
            private TextView nickName;
            private GroupMemberModel data;
        }
    }
}
