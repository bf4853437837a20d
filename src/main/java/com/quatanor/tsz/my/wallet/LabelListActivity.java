/*
 * Lists the tags of one red-packet group and opens UserUnderLabelActivity for a tapped tag.
 * checkIntent reads groupId and rejects an intent without a non-zero one. onCreate builds the
 * adapter, binds the list and sends one tag request, whose response appends rows and refreshes the
 * adapter. Each row's holder keeps its tag model, so the shared click listener knows which tag was
 * tapped.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.redpacketgroup.my.GroupTagModel;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LabelListActivity extends BaseActivity {
    /**
     * Intent extra with the group id; an absent or 0 value makes checkIntent return false.
     */
    public static final String PARAM_GROUO_ID_INT = "groupId";

    private XListView listview;
    private ProgressBar progress;
    private ArrayList<GroupTagModel> datas;
    private GroupLabelAdapter adapter;
    private int groupId;
    private static final int DIVIDE_GROUP_ALL_TAG_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.group_label_list));
        setContentView(R.layout.activity_group_label_list);
        initData();
        initView();
        getDataFromServer();
    }

    private void getDataFromServer() {

        // Only logged-in users send the request. The spinner shown here is hidden again only by a
        // successful response.
        if (TszApplication.getInstance().isLogin()) {
            progress.setVisibility(View.VISIBLE);
            HashMap<String, String> map = new HashMap<>();
            map.put("groupId", groupId + "");
            addRequest(Url.GET_RED_GROUP_ALL_TAG, map, DIVIDE_GROUP_ALL_TAG_REQUEST_CODE);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case DIVIDE_GROUP_ALL_TAG_REQUEST_CODE:
                boolean success = response.optBoolean("success");
                // Rows are appended to whatever datas already holds. When success is false nothing
                // changes and the spinner stays visible.
                if (success) {
                    progress.setVisibility(View.GONE);
                    JSONArray data = response.optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            GroupTagModel model = new GroupTagModel(data.optJSONObject(i));
                            datas.add(model);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
        super.onResponse(response, requestCode);
    }


    private void initData() {
        // The adapter reads datas only through getCount and getView, so it can exist before
        // initView creates the list and binds it.
        adapter = new GroupLabelAdapter();
    }

    private void initView() {
        datas = new ArrayList<>();
        listview = (XListView) findViewById(R.id.list_view);
        progress = (ProgressBar) findViewById(R.id.progress);
        listview.setPullLoadEnable(false);
        listview.setPullRefreshEnable(false);
        listview.setAdapter(adapter);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUO_ID_INT, 0);
        // An absent extra reads as 0 and is rejected.
        return groupId != 0;
    }

    private class ViewHolder {
        private TextView labelNameView;
        /**
         * Tag shown by this row. It is rebound on every getView, so a recycled row points at its
         * current model.
         */
        private GroupTagModel data;
    }

    private class GroupLabelAdapter extends BaseAdapter implements View.OnClickListener {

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
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(LabelListActivity.this, R.layout.label_list_item, null);
                holder.labelNameView = (TextView) convertView.findViewById(R.id.label_name);
                convertView.setTag(holder);
                // The listener is set once per inflated row; onClick finds the tag through the
                // row's holder, not through a position.
                convertView.setOnClickListener(this);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupTagModel model = datas.get(position);
            holder.data = model;
            holder.labelNameView.setText(getResources().getString(R.string.label_name_person_count, model.labelName, model.userNumber));
            return convertView;
        }

        @Override
        public void onClick(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // Passes both the group id and the tapped tag's id.
            startActivity(new Intent(LabelListActivity.this, UserUnderLabelActivity.class)
                    .putExtra("groupId", groupId)
                    .putExtra("labelId", holder.data.id));

        }
    }
}
