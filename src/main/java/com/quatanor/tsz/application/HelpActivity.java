/*
 * Shows a list of help entries for the category given by the "type" intent extra. The list is
 * fetched from Url.HELP using that type. checkIntent stores the type, and onCreate uses it to pick
 * the title and to start the request. onResponse appends each entry to the list shared with the
 * adapter and updates the progress widget. Each row shows a title, and tapping the title expands
 * or collapses the content below it. A reload from the progress widget sends the same request
 * again.
 */
package com.quatanor.tsz.application;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.HelpModel;
import com.quatanor.tsz.view.TszProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpActivity extends BaseActivity {

    /**
     * Intent extra key for the category. A missing value defaults to 0, which checkIntent rejects.
     */
    public static final String PARAM_TYPE_INTEGER = "type";

    private TszProgress progressBar;
    private List<HelpModel> datas;
    private BaseAdapter adapter;
    /**
     * Compared against 6 and 2 to pick the title, and also sent to the server as the "type"
     * parameter.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on checkIntent having already set type. If it is still 0, the generic help title
        // is used.
        if (type == 6) { // 使用帮助
            setTitle(R.string.use_help);
        } else if (type == 2) { // 派红包
            setTitle(R.string.pay_red_packet);
        } else {
            setTitle(R.string.help);
        }

        setContentView(R.layout.activity_help);

        ListView listView = (ListView) findViewById(R.id.list);

        progressBar = (TszProgress) findViewById(R.id.progress);
        // The reload callback sends the same request again with the same type.
        progressBar.setOnReloadListener(this::getDataFromServer);
        progressBar.loading();

        datas = new ArrayList<>();
        // The adapter holds the same list object as datas, so adding to datas and then calling
        // notifyDataSetChanged is enough to refresh the rows.
        adapter = new HelpListAdapter(datas, LayoutInflater.from(this));
        listView.setAdapter(adapter);

        getDataFromServer();
    }

    /**
     * Uses request code 0. onResponse never checks requestCode.
     */
    final void getDataFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put("type", "" + type);
        addRequest(Url.HELP, params, 0);
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        // A missing "success" key and a false value both end in loadingFailed.
        if (response.has("success")) {
            if (response.optBoolean("success", false)) { // 有数据

                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONArray array = data.optJSONArray("dataList");
                    if (array != null) {
                        // Each element of dataList becomes a HelpModel appended after any existing
                        // items. The list is not cleared here, so each successful response adds to
                        // it.
                        for (int i = 0; i < array.length(); i++) {
                            datas.add(new HelpModel(array.optJSONObject(i)));
                        }
                    }
                }

                // A success response with no "data" object or no "dataList" still ends in
                // loadingSuccess, with the list unchanged.
                adapter.notifyDataSetChanged();

                progressBar.loadingSuccess();

            } else {
                progressBar.loadingFailed();
            }
        } else {
            progressBar.loadingFailed();
        }
    }

    /**
     * A single instance acts as both the adapter and the click listener for every row's title
     * area.
     */
    private class HelpListAdapter extends BaseAdapter implements View.OnClickListener {

        private List<HelpModel> datas;
        private LayoutInflater inflater;

        public HelpListAdapter(List<HelpModel> datas, LayoutInflater inflater) {
            super();
            this.datas = datas;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Views are looked up only when a row is first inflated. The holder is then stored on
            // both the row and its title area.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.help_list_item, null);

                ViewHolder holder = new ViewHolder();

                holder.titleLayout = convertView.findViewById(R.id.title_layout);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.moreView = (ImageView) convertView.findViewById(R.id.more);
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
                holder.contentLayout = convertView.findViewById(R.id.content_layout);

                // Tagging the title area with the holder lets onClick reach the row's views from
                // the clicked view alone.
                holder.titleLayout.setTag(holder);
                holder.titleLayout.setOnClickListener(this);

                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            HelpModel model = datas.get(position);

            // Every bind rewrites the text and collapses the content, whatever state the reused
            // view was in.
            holder.titleView.setText(model.title);
            holder.contentView.setText(model.content);
            holder.moreView.setImageResource(R.mipmap.show_more);
            holder.contentLayout.setVisibility(View.GONE);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Views without a holder tag are ignored.
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder != null) {
                // The expanded state lives only on the recycled view, not on the model. A reused
                // row is therefore reset to closed in getView.
                if (holder.contentLayout.getVisibility() == View.GONE) {
                    holder.moreView.setImageResource(R.mipmap.hide_more);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.moreView.setImageResource(R.mipmap.show_more);
                    holder.contentLayout.setVisibility(View.GONE);
                }
            }
        }

        private class ViewHolder {
            public View titleLayout;
            public TextView titleView;
            public ImageView moreView;
            public TextView contentView;
            public View contentLayout;
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Defaults to 0 when the extra is absent, which makes checkIntent return false.
        type = intent.getIntExtra(PARAM_TYPE_INTEGER, 0);
        return type != 0;
    }
}
