/*
 * Screen listing red packet groups of one of two kinds, chosen by a GroupType passed in the launch
 * intent. checkIntent reads that type. onCreate then sets the title and layout, finds the list
 * view, attaches an inner adapter over the activity's datas list, and sends a request whose
 * request code depends on the type. Responses come back through onResponse keyed by that code. The
 * inner adapter binds each RedPacketGroupModel to a row showing its logo, member count and name.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.util.MediaUtil;

import extra.view.RoundRectImageView;
import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MyRedGroupListActivity extends BaseActivity {
    /**
     * Set only in checkIntent from the intent extra; it decides which request code
     * getDataFromServer uses.
     */
    private GroupType groupType;

    /**
     * Shared by the activity and its inner adapter, and created empty in initView.
     */
    private ArrayList<RedPacketGroupModel> datas;

    private XListView listView;

    /**
     * Selects the list to load: GROUP_TYPE_MY_GROUP maps to request code 1 and
     * GROUP_TYPE_MY_ATTETION_GROUP to request code 2.
     */
    public enum GroupType{
        GROUP_TYPE_MY_GROUP,

        GROUP_TYPE_MY_ATTETION_GROUP
    }

    /**
     * Intent key for the GroupType; enums are Serializable, so the value goes in with putExtra and
     * comes back out with getSerializableExtra.
     */
    private static final String PARAM_GROUP_TYPE_TYPE_ENUM = "groupType";

    private MyRedGroupListAdapter adapter;

    private static final int GET_MY_GROUP_LIST_REQUEST_CODE = 1;
    private static final int GET_MY_AATETION_GROUP_LIST_REQUEST_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.choose_my_red_group));

        setContentView(R.layout.activity_my_red_group_list);

        // initView must run before initData, because it creates datas and finds listView, and
        // initData attaches the adapter to that list view.
        initView();

        initData();

        getDataFromServer();
    }

    private void getDataFromServer(){
        // Both branches send the same URL and parameters and differ only in request code, which is
        // what lets onResponse tell the two lists apart. Any other value shows a short toast and
        // sends nothing.
        if(groupType == GroupType.GROUP_TYPE_MY_GROUP){
            HashMap<String, String> params = new HashMap<>();
            params.put("", "");
            addRequest(Url.IS_OLD_USER, params, GET_MY_GROUP_LIST_REQUEST_CODE);
        }else if(groupType == GroupType.GROUP_TYPE_MY_ATTETION_GROUP){
            HashMap<String, String> params = new HashMap<>();
            params.put("", "");
            addRequest(Url.IS_OLD_USER, params, GET_MY_AATETION_GROUP_LIST_REQUEST_CODE);
        }else{
            Toast.makeText(MyRedGroupListActivity.this, "待定", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onResponse(JSONObject response, int requestCode) {
        // No request code has its own case, so every response goes to the base class handler.
        switch (requestCode) {

            default:
                super.onResponse(response, requestCode);
                break;
        }
    }

    private void initData() {
        adapter = new MyRedGroupListAdapter();

        listView.setAdapter(adapter);
    }

    private void initView() {
        datas = new ArrayList<>();
        listView = (XListView)findViewById(R.id.list_view);

    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupType = (GroupType)intent.getSerializableExtra(PARAM_GROUP_TYPE_TYPE_ENUM);

        // Returns false when the extra is absent, leaving groupType null; an extra of another type
        // would fail at the cast instead.
        return groupType != null;
    }

    /**
     * An inner class, so it reads the activity's datas and resources directly, and rows reflect
     * whatever datas holds when getView runs.
     */
    private class MyRedGroupListAdapter extends BaseAdapter implements View.OnClickListener{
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

        /**
         * Inflates select_group_item once for each new row and keeps its views in a ViewHolder
         * tag. It then rebinds the logo, the _ren member count text and the name from datas at
         * this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if(convertView == null){
                holder = new ViewHolder();

                convertView = View.inflate(MyRedGroupListActivity.this, R.layout.select_group_item, null);
                holder.groupLogoView = (RoundRectImageView) convertView.findViewById(R.id.red_packet_group_logo);
                holder.personCountView = (TextView)convertView.findViewById(R.id.person_count);
                holder.groupNameView = (TextView)convertView.findViewById(R.id.red_packet_group_name);

                // The whole row is the click target, and its tag is the holder that onClick casts
                // back.
                convertView.setOnClickListener(this);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            RedPacketGroupModel data = datas.get(position);


            MediaUtil.displayImage(data.getLogoURl(), holder.groupLogoView);
            holder.personCountView.setText(getResources().getString(R.string._ren, data.getCountNumber()));
            holder.groupNameView.setText(data.getBrandContent());

            return convertView;
        }

        @Override
        public void onClick(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
        }

        private class ViewHolder{
            public RedPacketGroupModel data;

            private RoundRectImageView groupLogoView;
            private TextView personCountView;
            private TextView groupNameView;
        }
    }
}
