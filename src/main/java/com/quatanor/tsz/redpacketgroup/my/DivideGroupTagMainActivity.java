/*
 * Shows and manages the tags of one group, whose id must arrive in the launching intent. The tag
 * list is fetched from the server when the screen is created, when the refresh broadcast arrives,
 * after a successful delete, after a rename reply and after any result that comes back with data.
 * Server replies come back through onResponse, which tells requests apart by serial number and
 * refills the shared list that the adapter draws. A header row opens the add screen; tapping a row
 * opens the tag editor, and long-pressing one asks before deleting it.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群内分组标签管理主界面
 *
 */
public class DivideGroupTagMainActivity extends BaseActivity implements View.OnClickListener {
    /* 全部标签列表(群内)*/
    private static final int DIVIDE_GROUP_ALL_TAG = 0;
    /* 标签分组信息 */
    public static final String DIVIDE_GROUP_TAG_INFO_STRING = "分组标签信息";
    /* 分组标签名称列表 */
    public static final String DIVIDE_GROUP_LABEL_LIST = "labelNameList";
    /* 标签名称 */
    public static final String PARAM_NEW_TAG_NAME_STRING = "new_tag_name";
    /* 删除标签*/
    private static final int DEL_GROUP_TAG_REQUEST_CODE = 3;
    /* 启动编辑标签界面*/
    private static final int START_EDIT_TAG_ACTIVITY_REQUEST_CODE = 4;
    /* 添加新标签*/
    private static final int ADD_NEW_TAG_REQUEST_CODE = 1;
    /**
     * Serial number of the rename request; its reply starts a reload whether or not the rename
     * succeeded.
     */
    private static final int UPDATA_GROUP_LABEL_NAME_REQUST_CODE = 5;
    /* 群id */
    public static final String DIVIDE_GROUP_ID_INT = "groupId";
    /* 标签id */
    public static final String PARAM_LABEL_ID_INT = "label_id";
    /* 人数 */
    public static final String PARAM_PERSON_NUMBER_INT = "personNum";

    /**
     * tagList: HeadViewNewTag:
     * 添加新标签,人物
     */
    private LinearLayout ib_addMember;
    private ListView tagList;
    /**
     * Header row holding the add button; it sits above the tag rows and is not counted by the
     * adapter.
     */
    private View headViewNewTag;
    /* 分组标签数据模型 */
    private GroupTagModel model;
    /* 群id */
    private int groupId;
    /* 用户id*/
    private long userId;
    /* 分组标签数据模型集合 */
    private ArrayList<GroupTagModel> list;
    /* 分组标签列表适配器实例 */
    private DividGroupTagMainAdapter tagAdapter;


    @Override
    public boolean checkIntent(Intent intent) {
        // A missing extra reads as 0, so both a missing and a zero group id make this return
        // false.
        groupId = intent.getIntExtra(DIVIDE_GROUP_ID_INT, 0);
        return groupId != 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.divide_group_tag));
        setContentView(R.layout.activity_divide_group_main);
        // The fetch is queued before the views and list are set up, and its reply handler uses
        // both tagList and list.
        getDataFromServer();
        initView();
        initList();
        initReceiver();
    }

    @Override
    protected void onBackButtonClicked(View view) {
        super.onBackButtonClicked(view);
    }

    /* 接收广播刷新界面*/
    private void initReceiver() {
        // Every broadcast with the refresh action refetches the whole list; the receiver is
        // unregistered in onDestroy.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getDataFromServer();//全部 标签使用
            }
        };
        registerReceiver(receiver, new IntentFilter(ACTION_REFRESH_ALL_TAG_LIST_DATA));
    }

    private void initList() {
        list = new ArrayList<>();
    }

    /* 广播接收者 */
    private BroadcastReceiver receiver;
    /* 群分组标签数据模型广播接收的过滤器 */
    public static final String ACTION_REFRESH_ALL_TAG_LIST_DATA = "com.quatanor.tsz.action.refreshlist";


    private void initView() {
        tagList = (ListView) findViewById(R.id.group_tag_list);
        headViewNewTag = getLayoutInflater().inflate(R.layout.activity_divide_group_tag, null);
        ib_addMember = (LinearLayout) headViewNewTag.findViewById(R.id.add_member);
        ib_addMember.setOnClickListener(this);
        tagList.addHeaderView(headViewNewTag);
    }

    /**
     * 解析服务器数据
     *
     * @param response
     * @param serial_number
     */
    @Override
    public void onResponse(final JSONObject response, int serial_number) {
        // The serial number passed to addRequest tells which request this reply answers.
        switch (serial_number) {
            case DIVIDE_GROUP_ALL_TAG:
                // The list is cleared only when a successful reply carries a data array. Other
                // replies leave the current rows in place.
                if (response.optBoolean("success")) {
                    JSONArray json = response.optJSONArray("data");
                    if (json != null) {
                        list.clear();
                        for (int i = 0; i < json.length(); i++) {
                            // The shared model field is reused as scratch for each parsed row.
                            model = new GroupTagModel(json.optJSONObject(i));
                            list.add(model);
                        }
                        // The first filled reply creates and attaches the adapter; later ones only
                        // tell it that the list changed.
                        if (tagAdapter == null) {
                            tagAdapter = new DividGroupTagMainAdapter();
                            tagList.setAdapter(tagAdapter);
                        } else {
                            tagAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DEL_GROUP_TAG_REQUEST_CODE:
                // A failed delete leaves the list unchanged.
                if (response.optBoolean("success")) {
                    getDataFromServer();
                }
                break;
            case UPDATA_GROUP_LABEL_NAME_REQUST_CODE:
                // No break here, so control falls into default, which only breaks.
                getDataFromServer();
            default:
                break;
        }
        // The base class gets every reply, whatever its serial number.
        super.onResponse(response, serial_number);
    }

    /**
     * 获取群分组标签列表
     */
    public void getDataFromServer() {
        // Nothing is sent when the user is not logged in, so the list keeps its current rows.
        if (TszApplication.getInstance().isLogin()) {
            HashMap hashMap = new HashMap();
            // Ids go as strings, for example group 12 becomes "12".
            hashMap.put("groupId", "" + groupId);
            addRequest(Url.GET_RED_GROUP_ALL_TAG, hashMap, DIVIDE_GROUP_ALL_TAG);
        }
    }

    /**
     * 修改群分组标签名称（一个）
     * @param labelName
     * @param labelId
     */
    public void updateGroupLabelName(String labelName, int labelId) {
        if (TszApplication.getInstance().isLogin()) {
            HashMap hashMap = new HashMap();
            // Sends the label id, the group and the new name; the reply is handled under the
            // rename serial number.
            hashMap.put("id", "" + labelId);
            hashMap.put("groupId", "" + groupId);
            hashMap.put("labelName", labelName);
            addRequest(Url.UPDATA_GROUP_LABEL_NAME, hashMap, UPDATA_GROUP_LABEL_NAME_REQUST_CODE);
        }
    }

    /**
     * 点击添加新标签，打开添加标签界面
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_member:
                Intent intent = new Intent(this, AddNewTagActivity.class);
                intent.putExtra(DIVIDE_GROUP_ID_INT, groupId);
                // The current tags go to the add screen along with the group id.
                intent.putExtra(DIVIDE_GROUP_LABEL_LIST, list);
                startActivityForResult(intent, ADD_NEW_TAG_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * 删除标签
     */
    private LollipopDialog deleteItemDialog;

    /*群内分组标签管理自定义ListItem*/
    class DividGroupTagMainAdapter extends BaseAdapter implements View.OnLongClickListener, View.OnClickListener {

        @Override
        public int getCount() {
            // Counts only tag rows; the list view adds the header on top.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Click handlers read the row's model from the view holder, not from getItem or
            // getItemId.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (null == convertView) {
                holder = new ViewHolder();
                // Views are inflated and given listeners only when none is recycled; the handlers
                // read holder.data when clicked, so a recycled view still acts on the row it now
                // shows.
                convertView = View.inflate(DivideGroupTagMainActivity.this,
                        R.layout.divide_group_list_item, null);
                holder.tagName = (TextView) convertView.findViewById(R.id.tag_name);
                holder.tagUserName = (TextView) convertView.findViewById(R.id.tag_user_name);
                convertView.setOnLongClickListener(this);
                convertView.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Also overwrites the shared model field with this row's model.
            model = list.get(position);
            // For example, a label "Friends" with userNumber 3 shows as "Friends(3)".
            holder.tagName.setText(model.labelName.toString()
                    + "(" + model.userNumber +")");
            holder.tagUserName.setText(model.userNames);
            // Binds the row's model to its view so the click and long-click handlers find the
            // right tag.
            holder.data = model;
            return convertView;
        }

        @Override
        public boolean onLongClick(final View view) {
            // A new dialog is built on each long press and kept in a field so the cancel branch
            // can dismiss it.
            deleteItemDialog = new LollipopDialog.Builder(DivideGroupTagMainActivity.this)
                    .setTitle(R.string.warmprompt)
                    .setContent(R.string.deletetag)
                    .setPositiveButtonText(R.string.delete)
                    .setNegativeButtonText(R.string.cancel)
                    .setDialogListener(buttonId -> {
                        switch (buttonId) {
                            case BUTTON_POSITIVE:
                                // The long-pressed row view carries the holder as its tag, which
                                // gives the tag id to delete.
                                ViewHolder viewHolder = (ViewHolder) view.getTag();
                                HashMap hashMap = new HashMap();
                                hashMap.put("id", "" + viewHolder.data.id);
                                hashMap.put("groupId", "" + groupId);
                                // The delete reply is handled in onResponse, which reloads the
                                // list only on success.
                                addRequest(Url.DEL_RED_PACKET_LABEL, hashMap, DEL_GROUP_TAG_REQUEST_CODE);
                                break;
                            case BUTTON_NEGATIVE:
                                deleteItemDialog.dismiss();
                                break;
                            default:
                        }
                    }).build();
            deleteItemDialog.show();
            // Returning true consumes the long press.
            return true;
        }

        @Override
        public void onClick(View view) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            Intent intent = new Intent(DivideGroupTagMainActivity.this, EditTagActivity.class);
            // The same tag model is put under two keys, together with the user and group ids.
            intent.putExtra(DIVIDE_GROUP_TAG_INFO_STRING, viewHolder.data).putExtra("TagInfo", viewHolder.data)
                    .putExtra("userId", userId)
                    .putExtra(DIVIDE_GROUP_ID_INT, groupId);
            // The editor's result is read in onActivityResult, which starts a rename from it.
            startActivityForResult(intent, START_EDIT_TAG_ACTIVITY_REQUEST_CODE);
        }

        private class ViewHolder {
            private TextView tagName;
            private TextView tagUserName;
            public GroupTagModel data;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the broadcast receiver before the activity goes away.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned result with data starts a reload. Only the tag editor's result also starts a
        // rename. A missing label id is sent as 0.
        if (data != null) {
            if (requestCode == START_EDIT_TAG_ACTIVITY_REQUEST_CODE) {
                String labelName = data.getStringExtra(PARAM_NEW_TAG_NAME_STRING);
                int labelId = data.getIntExtra(PARAM_LABEL_ID_INT, 0);
                updateGroupLabelName(labelName, labelId);
            }
            // Runs after any rename has been queued, so a reload is requested even when the rename
            // reply will start another one.
            getDataFromServer();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
