/*
 * Shows one group tag's name and member list, and edits both against the server. checkIntent reads
 * the tag model and group id from the launching intent. onCreate fires the member fetch and then
 * binds the views. Members change either by picking a new set in GroupMemberActivity or by
 * long-pressing a row to remove it. Both paths send comma-joined user ids to the add-or-delete
 * endpoint, and its success triggers a fresh fetch that rebuilds datas, the count and the list.
 * Back navigation returns the name, label id and member count to the caller.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.GroupMemberModel;
import com.quatanor.tsz.personal.PersonalActivity;
import com.quatanor.tsz.redpacketgroup.member.GroupMemberActivity;
import com.quatanor.tsz.util.MediaUtil;

import extra.view.LetterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditTagActivity extends BaseActivity implements View.OnClickListener {

    private TextView addTagNameView;
    private TextView userNumView;
    private LinearLayout addMemView;
    private ListView labelMemberList;
    /**
     * Tag passed in under "TagInfo"; its id is sent as labelId or groupLabel in every request, and
     * its labelName and userNumber seed the header.
     */
    private GroupTagModel model;
    /**
     * Scratch reference shared by onResponse and getView; each overwrites it, so it never reliably
     * points at a particular member.
     */
    private GroupMemberModel memberModel;
    private EditTagAdapter tagAdapter;
    /**
     * Members currently shown; the adapter, the letter index, the id joins and the returned
     * personNum all read this one list.
     */
    private ArrayList<GroupMemberModel> datas;
    private LetterListView letterListView;
    /**
     * Taken from the intent's "groupId" extra, defaulting to 0, not from model.groupId.
     */
    private int groupId;
    private View lineView;
    /**
     * Request codes 1, 3 and 4 tag startActivityForResult calls; 2 and 5 tag network requests
     * routed back to onResponse.
     */
    private static final int EDIT_TAG_NAME_REQUEST_CODE = 1;
    private static final int GET_ALL_MEMBER_IN_TAG = 2;
    private static final int START_GROUP_MEMBER_REQUEST_CODE = 3;
    private static final int START_PERSOANL_ACTIVITY_REQUSET_CODE = 4;
    private static final int ADD_OR_DELETE_GROUP_MEMBER_TO_TAG = 5;
    private static final int RESULT_CODE_UPDATA_LABEL_NAME = 6;
    /**
     * Rebuilt on every long-press so its listener captures that row's holder.
     */
    private LollipopDialog logoutDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.edit_label));
        setContentView(R.layout.activity_edit_tag);
        // The reply is handled in onResponse under GET_ALL_MEMBER_IN_TAG, which fills datas and
        // refreshes the list.
        getAllMemberInTag();
        initView();
        initData();
    }

    private void initData() {
        addTagNameView.setText(model.labelName);
        addTagNameView.setOnClickListener(this);
        // Shows the count carried in the model until a successful fetch replaces it with
        // datas.size().
        userNumView.setText(getResources().getText(R.string.label_member) + "(" + model.userNumber + ")");
        addMemView.setOnClickListener(this);
    }

    private void initView() {
        datas = new ArrayList<>();
        addTagNameView = (TextView) findViewById(R.id.addtag_name);
        userNumView = (TextView) findViewById(R.id.tag_user_num);
        addMemView = (LinearLayout) findViewById(R.id.add_member);
        labelMemberList = (ListView) findViewById(R.id.tag_member_list);
        lineView = findViewById(R.id.line1);
        tagAdapter = new EditTagAdapter();
        labelMemberList.setAdapter(tagAdapter);

        letterListView = (LetterListView) findViewById(R.id.tag_letter_listview);
        addMemView.setOnClickListener(this);

        // Stops at the first row whose pinyin matches, so the position is the group's header
        // row; with rows A, A, B, B, touching B selects index 2. No match leaves the list
        // where it is.
        letterListView.setOnTouchingLetterChangedListener(pinyin -> {
            int position = -1;
            for (int i = 0; i < datas.size(); i++) {
                if (pinyin.equals(datas.get(i).getPinyin())) {
                    position = i;
                    break;
                }
            }

            if (position != -1) {
                labelMemberList.setSelection(position);
            }
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        model = (GroupTagModel) intent.getSerializableExtra("TagInfo");
        groupId = intent.getIntExtra("groupId", 0);
        // Returning false on a zero model.groupId rejects the intent; the separate groupId field
        // may still be 0 even when this passes.
        return model.groupId != 0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_member:
                Intent intent1 = new Intent(this, GroupMemberActivity.class);
                // lockList hands the current members to the picker, and the picker's
                // "result_Datas" later becomes the whole new list.
                intent1.putExtra("isSelectedModel", true)
                        .putExtra("groupId", groupId)
                        .putExtra("isGroupMaster", true)
                        .putExtra("lockList", datas);
                startActivityForResult(intent1, START_GROUP_MEMBER_REQUEST_CODE);
                break;
            case R.id.addtag_name:
                Intent intent = new Intent(this, EditTagNameActivity.class);
                // The same extra key is read back from the result at request code 1 below.
                intent.putExtra("\u83b7\u53d6\u6807\u7b7e\u540d\u5b57", addTagNameView.getText().toString());
                startActivityForResult(intent, EDIT_TAG_NAME_REQUEST_CODE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case EDIT_TAG_NAME_REQUEST_CODE:
                if (data != null) {
                    // Only the displayed name changes; no rename request is sent here, and the
                    // text is handed back to the caller in onBackButtonClicked.
                    String newTagName = data.getStringExtra("\u83b7\u53d6\u6807\u7b7e\u540d\u5b57");
                    addTagNameView.setText(newTagName);
                }
                break;
            case START_GROUP_MEMBER_REQUEST_CODE:
                if (data != null) {
                    ArrayList<GroupMemberModel> addMemberDatas = (ArrayList<GroupMemberModel>) data.getSerializableExtra("result_Datas");
                    // The returned selection replaces the list outright instead of being merged
                    // with the current members.
                    datas.clear();
                    datas.addAll(addMemberDatas);
                    if (datas.size() == 0) {
                        lineView.setVisibility(View.VISIBLE);
                        letterListView.setVisibility(View.GONE);
                    } else {
                        lineView.setVisibility(View.GONE);
                        letterListView.setVisibility(View.VISIBLE);
                    }
                    Collections.sort(datas);
                    // Joins ids with commas and no trailing comma: ids 7, 12, 30 give "7,12,30",
                    // and an empty selection gives "".
                    StringBuilder sbAddTagMem = new StringBuilder();
                    for (int i = 0; i < datas.size(); i++) {
                        if (i == datas.size() - 1) {
                            sbAddTagMem.append(datas.get(i).getUserId());
                        } else {
                            sbAddTagMem.append(datas.get(i).getUserId());
                            sbAddTagMem.append(",");
                        }
                    }
                    // The full selected set goes as newUserId with an empty delUserId; the
                    // adapter redraws the selection now and again once the follow-up fetch succeeds.
                    tagAdapter.notifyDataSetChanged();
                    updataMemberTagRequest(sbAddTagMem.toString(), "");
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updataMemberTagRequest(String newUserId, String delUserId) {
        if (TszApplication.getInstance().isLogin()) {
            // Always sends all four keys, even when delUserId is "".
            HashMap<String, String> params = new HashMap<>();
            params.put("labelId", model.id + "");
            params.put("groupId", groupId + "");
            params.put("delUserId", delUserId);
            params.put("newUserId", newUserId);
            addRequest(Url.ADD_OR_DELETE_GROUP_MEMBER_TO_TAG, params, ADD_OR_DELETE_GROUP_MEMBER_TO_TAG);
        }
    }

    //删除标签成员
    private void deleteMemberTagRequest(String newUserId, String delUserId) {
        // Unlike updataMemberTagRequest, this omits newUserId when it is "", which happens when
        // the last member was removed; delUserId is always sent.
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("labelId", model.id + "");
            params.put("groupId", groupId + "");
            if (!"".equals(newUserId)) {
                params.put("newUserId", newUserId);
                params.put("delUserId", delUserId);
            } else{
                params.put("delUserId", delUserId);
            }
            addRequest(Url.ADD_OR_DELETE_GROUP_MEMBER_TO_TAG, params, ADD_OR_DELETE_GROUP_MEMBER_TO_TAG);
        }
    }

    private void getAllMemberInTag() {
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("groupId", groupId + "");
            // The tag is identified by model.id here under groupLabel, while the write request
            // sends the same value as labelId.
            params.put("groupLabel", model.id + "");
            addRequest(Url.GAT_GROUP_TAG_ALL_MEMBER, params, GET_ALL_MEMBER_IN_TAG);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_ALL_MEMBER_IN_TAG:
                // A failed reply leaves datas and the views untouched and skips super.onResponse.
                if (response.optBoolean("success")) {
                    // The list is replaced only when the reply carries "data"; otherwise it stays.
                    JSONArray data = response.optJSONArray("data");
                    if (data != null) {
                        datas.clear();
                        for (int i = 0; i < data.length(); i++) {
                            memberModel = new GroupMemberModel(data.optJSONObject(i));
                            datas.add(memberModel);
                        }
                        if (datas.size() == 0) {
                            lineView.setVisibility(View.VISIBLE);
                            letterListView.setVisibility(View.GONE);
                        } else {
                            lineView.setVisibility(View.GONE);
                            letterListView.setVisibility(View.VISIBLE);
                        }
                        // The member count now reflects the fetched list rather than
                        // model.userNumber.
                        userNumView.setText(getResources().getText(R.string.label_member) + "(" + datas.size() + ")");
                        // Sorting happens before the notify so getView sees the final order its
                        // header logic compares against.
                        Collections.sort(datas);
                        tagAdapter.notifyDataSetChanged();
                    }
                    super.onResponse(response, requestCode);
                }
                break;
            case ADD_OR_DELETE_GROUP_MEMBER_TO_TAG:
                if (response.optBoolean("success")) {
                    // A successful write triggers a refetch; the immediate notify redraws the
                    // current datas, and the fetch's own success branch redraws again with the
                    // server's list.
                    getAllMemberInTag();
                    tagAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected void onBackButtonClicked(View view) {
        Intent intent = new Intent();
        // personNum is the size of the last loaded or edited list, which can differ from
        // model.userNumber.
        intent.putExtra("new_tag_name", addTagNameView.getText().toString());
        intent.putExtra("label_id", model.id);
        intent.putExtra("personNum", datas.size());
        setResult(RESULT_CODE_UPDATA_LABEL_NAME, intent);
        finish();
    }

    /**
     * Row views, click and long-press handling all read the activity's datas directly, so every
     * change to that list must be followed by notifyDataSetChanged.
     */
    class EditTagAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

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
            ViewHolder holder;
            // Click listeners are attached once per inflated view; recycled views keep them and
            // only get their holder rebound below.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(EditTagActivity.this, R.layout.edit_tag_group_member_list_item, null);
                holder.pinyin = (TextView) convertView.findViewById(R.id.pinyin);
                holder.headView = (ImageView) convertView.findViewById(R.id.thumb);
                holder.nickname = (TextView) convertView.findViewById(R.id.nick_name);
                convertView.setOnClickListener(this);
                convertView.setOnLongClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            memberModel = datas.get(position);
            // Rebound on every call because a recycled view can show a different member; the click
            // handlers use this to act on the member shown.
            holder.tag = memberModel;
            MediaUtil.displayImage(memberModel.getHeadPic(), holder.headView);
            holder.nickname.setText(memberModel.getNickName());
            holder.pinyin.setText(memberModel.getPinyin());
            // A pinyin header appears on the first row and wherever the pinyin differs from the
            // previous row: rows A, A, B show headers at 0 and 2. This only groups correctly when
            // equal pinyin values sit next to each other in datas.
            if (position == 0) {
                holder.pinyin.setVisibility(View.VISIBLE);
            } else {
                if (!memberModel.getPinyin().equals(datas.get(position - 1).getPinyin())) {
                    holder.pinyin.setVisibility(View.VISIBLE);
                } else {
                    holder.pinyin.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View view) {
            // The row view's tag is its ViewHolder, so holder.tag is the member currently
            // displayed in that row.
            ViewHolder holder = (ViewHolder) view.getTag();
            Intent intent = new Intent(EditTagActivity.this, PersonalActivity.class);
            intent.putExtra("personalId", holder.tag.getUserId())
                    .putExtra("personalName", holder.tag.getNickName())
                    .putExtra("head_view", holder.tag.getHeadPic());
            startActivityForResult(intent, START_PERSOANL_ACTIVITY_REQUSET_CODE);
        }

        @Override
        public boolean onLongClick(View view) {
            // Captured by the dialog lambda, which is why removal targets the member shown at
            // press time even if the row is rebound later.
            ViewHolder holder = (ViewHolder) view.getTag();
            logoutDialog = new LollipopDialog.Builder(EditTagActivity.this)
                    .setTitle(R.string.warmprompt)
                    .setContent(R.string.make_sure_to_delete)
                    .setPositiveButtonText(R.string.sure)
                    .setNegativeButtonText(R.string.cancel)
                    .setDialogListener(buttonId -> {
                        if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                            StringBuilder sbNewUserId = new StringBuilder();
                            // Removes the member locally first, then sends the remaining members'
                            // ids as newUserId together with the removed id as delUserId: removing
                            // 12 from 7, 12, 30 sends "7,30" and "12".
                            datas.remove(holder.tag);
                            if (datas.size() == 0) {
                                lineView.setVisibility(View.VISIBLE);
                                letterListView.setVisibility(View.GONE);
                            } else {
                                lineView.setVisibility(View.GONE);
                                letterListView.setVisibility(View.VISIBLE);
                            }
                            for (int i = 0; i < datas.size(); i++) {
                                if (i == datas.size() - 1) {
                                    sbNewUserId.append(datas.get(i).getUserId());
                                } else {
                                    sbNewUserId.append(datas.get(i).getUserId());
                                    sbNewUserId.append(",");
                                }
                            }
                            // Redraws from the local list immediately; the server's success reply
                            // then triggers a refetch that replaces it.
                            notifyDataSetChanged();
                            deleteMemberTagRequest(sbNewUserId.toString(), holder.tag.getUserId() + "");
                        } else {
                            // Only the negative path dismisses explicitly.
                            logoutDialog.dismiss();
                        }
                    })
                    .build();

            logoutDialog.show();
            // Returning true consumes the long-press so the row's click handler does not also open
            // PersonalActivity.
            return true;
        }

        /**
         * Caches the row's subviews and the member it shows; it is stored as the row view's tag.
         */
        class ViewHolder {
            private ImageView headView;
            private TextView pinyin;
            private TextView nickname;
            private GroupMemberModel tag;
        }
    }

}
