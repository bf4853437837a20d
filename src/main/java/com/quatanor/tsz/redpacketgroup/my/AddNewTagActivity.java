/*
 * Builds a screen that creates a new member tag inside a group. The tag name comes back from
 * EditTagNameActivity and members come back from GroupMemberActivity, both through
 * onActivityResult. Picked members build up in datas, which backs the list; the list is sorted and
 * shown under letter headers with a side letter index, and the members' user ids are kept as a
 * comma-joined string. Saving, from the action-bar button or the back dialog, first rejects a name
 * already in the existing labels passed in the intent, then posts the name and ids. On response it
 * broadcasts a refresh action and closes the screen.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import org.json.JSONObject;

/**
 * 新标签添加界面
 */
public class AddNewTagActivity extends BaseActivity implements View.OnClickListener{
    private TextView addTagName;             //获取输入的标签名字
    /**
     * Every member picked so far, across all returns from the member picker; it backs
     * AddTagAdapter and is sent back to the picker as "lockList".
     */
    private ArrayList<GroupMemberModel> datas;            //获得到的成员数据
    /**
     * Only the batch from the most recent member-picker result; the name-edit result checks it
     * for null.
     */
    private ArrayList<GroupMemberModel> groupMemberModelList;
    private ListView holderMemberList;       //显示成员的listView
    private LollipopDialog logoutDialog;     //返回时提示保存的Dialog
    private LetterListView letterListView;   //显示label中成员之间隔开的拼音首字母
    private TextView saveView;               //保存按钮
    private static final int EDIT_TAG_NAME_REQUEST_CODE = 0x01;
    private static final int START_GROUP_MEMBER_REQUEST_CODE = 0X02;
    private TextView labelMemberNumView;
    private LollipopDialog deleteItemDialog;
    /**
     * Existing tags of the group read from the "labelNameList" extra; their names are copied into
     * labelList for the duplicate-name check.
     */
    private ArrayList<GroupTagModel> list ;

    private int groupId;
    private static final int ADD_NEW_TAG_AND_MEMBER_REQUEST = 4;    //添加标签及成员请求码
    private View line1;

    private static final int START_PERSOANL_ACTIVITY_REQUSET_CODE = 0x05;
    /**
     * Names of the tags that already exist; a save is refused when the entered name is in this
     * list.
     */
    private ArrayList<String> labelList;
/**
 * Comma-joined user ids of datas, sent as "memberIds"; it stays null until the member picker has
 * returned once.
 */
private StringBuilder sbAddTagMem;

    /**
     * Reads the group id and existing tags from the launching intent. A missing "groupId" reads as
     * 0, which makes this return false.
     */
    @Override
    public boolean checkIntent(Intent intent) {
       groupId =intent.getIntExtra("groupId",0);
        list = (ArrayList<GroupTagModel>) intent.getSerializableExtra("labelNameList");
        return groupId!=0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.add_new_tag));
        setContentView(R.layout.activity_add_new_tag);
        initView();
    }

    /**
     * Binds the layout views, builds the action-bar save button and wires the letter index and
     * save handlers. It needs list to be set already by checkIntent.
     */
    private void initView() {
        datas = new ArrayList<GroupMemberModel>();
        addTagName= (TextView) findViewById(R.id.add_tag_name);
        addTagName.setOnClickListener(this);
        LinearLayout addMemberView = (LinearLayout) findViewById(R.id.add_member);
        addMemberView.setOnClickListener(this);
        holderMemberList = (ListView) findViewById(R.id.tag_member_list);
        letterListView = (LetterListView) findViewById(R.id.tag_letter_listview);
        labelMemberNumView = (TextView) findViewById(R.id.label_member_num);
        line1 = findViewById(R.id.line1);
        // The save button is built in code and added to the base action bar. It starts disabled
        // until a name and members are both present.
        saveView = new TextView(this);
        saveView.setTextColor(getResources().getColor(R.color.color_main));
        saveView.setTextSize(14);
        saveView.setText(R.string.save);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        saveView.setPadding(padding * 2, padding, padding * 2, padding);
        saveView.setBackgroundResource(R.drawable.save_button_selector);
        saveView.setClickable(true);
        saveView.setGravity(Gravity.CENTER_VERTICAL);
        saveView.setEnabled(false);

        labelList = new ArrayList<String>();
        for (int i = 0;i<list.size();i++){
            labelList.add(list.get(i).labelName);
        }
        letterListView.setOnTouchingLetterChangedListener(new LetterListView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Scans for the first member whose pinyin equals the touched letter, the head of
                // its group; no match leaves the list where it is.
                int position = -1;
                for (int i = 0; i < datas.size(); i++){
                    if (s.equals(datas.get(i).getPinyin())) {
                        position = i;
                        break;
                    }
                }
                if (position != -1) {
                    holderMemberList.setSelection(position);
                }
            }
        });

        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A name found in labelList sets the flag and shows a toast; when list is empty
                // the loop never runs and the request is always sent.
                boolean flag = false;
                for (int i=0;i<list.size();i++){
                    if (labelList.contains(addTagName.getText().toString())){
                        flag = true;
                        break;
                    }
                }
                if (flag){
                    Toast.makeText(AddNewTagActivity.this,"标签名重复",Toast.LENGTH_SHORT).show();
                }else {
                    addNewTagNameAndMemRequset();
                }
            }
        });
        // The button sits at the right edge of the action bar, centred vertically, with a right
        // margin of twice the middle margin size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = padding * 2;
        getBaseActionBar().addView(saveView, params);
        // Text equal to this literal is shown in grey; any other text is shown in black.
        if(addTagName.getText().toString().equals("未设置标签名字")){
            addTagName.setTextColor(Color.GRAY);
        }else{
            addTagName.setTextColor(Color.BLACK);
        }
    }

    /**
     * Posts the user id, group id, tag name and comma-joined member ids. Nothing is sent when no
     * user is logged in. The response arrives in onResponse under ADD_NEW_TAG_AND_MEMBER_REQUEST.
     */
    private void addNewTagNameAndMemRequset() {
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", TszApplication.getInstance().getLoginModel().id);
            params.put("groupId", ""+groupId);
            params.put("labelName", addTagName.getText().toString());
            // This relies on sbAddTagMem being built, which happens only after a member-picker
            // result; the save button stays disabled before then.
            params.put("memberIds", sbAddTagMem.toString());
            addRequest(Url.ADD_DIVIDE_GROUP_LABEL, params, ADD_NEW_TAG_AND_MEMBER_REQUEST);
        }
    }

    @Override
    public void onResponse(JSONObject object,int requestCode){
        switch (requestCode) {

            // Any response under this code counts as a success: it broadcasts the refresh action
            // so other screens can reload their tag lists, then closes this screen.
            case ADD_NEW_TAG_AND_MEMBER_REQUEST://添加标签返回值
                Intent intent = new Intent();
                intent.setAction("com.quatanor.tsz.action.refreshlist");
                sendBroadcast(intent);
                finish();
                break;
            default:
                break;
        }
        super.onResponse(object,requestCode);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The current name is passed under the same extra key that EditTagNameActivity returns
            // it on.
            case R.id.add_tag_name://添加标签名字
                Intent intent = new Intent(this, EditTagNameActivity.class);
                intent.putExtra("获取标签名字", addTagName.getText().toString());
                startActivityForResult(intent, EDIT_TAG_NAME_REQUEST_CODE);
                break;
            case R.id.add_member://添加分群成员
                Intent intent_ = new Intent(this, GroupMemberActivity.class);
                // datas goes out as "lockList" together with selection mode and master flags, so
                // the picker gets the members already chosen.
                intent_.putExtra("isSelectedModel", true).putExtra("groupId", groupId).putExtra("isGroupMaster", true).putExtra("lockList", datas);
                startActivityForResult(intent_, START_GROUP_MEMBER_REQUEST_CODE);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            // A non-empty returned name replaces the shown text; an empty one sets only the hint
            // and leaves any earlier text as it was.
            case EDIT_TAG_NAME_REQUEST_CODE://获取输入框中标签名字
                String newTagName = data == null ? "" : data.getStringExtra("获取标签名字");
                if(!newTagName.isEmpty()){
                    addTagName.setText(newTagName);
                }
                if(newTagName.isEmpty()){
                    addTagName.setHint(getResources().getString(R.string.not_set_name));
                }
                // Save is enabled only when the name is non-empty, the member picker has
                // returned at least once and members remain.
                if (addTagName.getText().toString().isEmpty() || groupMemberModelList == null || datas.isEmpty()) {
                    saveView.setEnabled(false);
                } else {
                    saveView.setEnabled(true);
                }
                break;
            case START_GROUP_MEMBER_REQUEST_CODE:
                if (data != null){
                    // The returned batch is appended to datas rather than replacing it, so members
                    // picked over several visits build up.
                    groupMemberModelList = (ArrayList<GroupMemberModel>) data.getSerializableExtra("result_Datas");
                    datas.addAll(groupMemberModelList);
                    // With no members, the empty-state line shows, the letter index hides and save
                    // is disabled.
                    if (datas.size() == 0){
                        line1.setVisibility(View.VISIBLE);
                        saveView.setEnabled(false);
                        letterListView.setVisibility(View.GONE);
                    }else{
                        line1.setVisibility(View.GONE);
                        letterListView.setVisibility(View.VISIBLE);
                    }

                    // The id string is rebuilt from scratch each time. For members with ids 7, 9
                    // and 12 it becomes "7,9,12", with no trailing comma. It is built before
                    // sorting, so ids keep their arrival order.
                    sbAddTagMem = new StringBuilder();
                    if (datas != null) {
                        for(int i = 0;i<datas.size();i++){
                            if (i == datas.size()-1){
                                sbAddTagMem.append(datas.get(i).getUserId());
                            }else {
                                sbAddTagMem.append(datas.get(i).getUserId() + ",");
                            }
                        }
                        // Sorting groups equal pinyin values next to each other, which the
                        // adapter's header logic needs. The order comes from GroupMemberModel's
                        // own compareTo.
                        Collections.sort(datas);
                        AddTagAdapter addTagAdapter= new AddTagAdapter();
                        holderMemberList.setAdapter(addTagAdapter);
                    }
                    // The header count shows the total across all batches, for example "标签成员(3)"
                    // for three members.
                    labelMemberNumView.setText("标签成员(" + datas.size() + ")");
                }
                if (addTagName.getText().toString().isEmpty() || datas == null || datas.isEmpty()) {
                    saveView.setEnabled(false);
                } else {
                    saveView.setEnabled(true);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode,resultCode,data);
    }
    /**
     * With no members picked, back closes the screen at once. Otherwise a dialog asks what to do,
     * and its content depends on whether a name has been set.
     */
    @Override
    protected void onBackButtonClicked(View view) {
        if (datas.size()>0){
            if (!addTagName.getText().toString().equals("")){
                logoutDialog = new LollipopDialog.Builder(this)
                        .setContent(R.string.save_this_time_edit)
                        .setPositiveButtonText(R.string.save)
                        .setNegativeButtonText(R.string.notsave)
                        .setDialogListener(new LollipopDialog.LollipopDialogListener() {
                            @Override
                            public void onButtonClick(LollipopDialog.ButtonId ids) {
                                // Positive runs the same duplicate-name check as the save button
                                // before sending; negative discards the edit and closes.
                                if (ids == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                    boolean flag = false;
                                    for (int i=0;i<list.size();i++){
                                        if (labelList.contains(addTagName.getText().toString())){
                                            flag = true;
                                            break;
                                        }
                                    }
                                    if (flag){
                                        Toast.makeText(AddNewTagActivity.this,"标签名重复",Toast.LENGTH_SHORT).show();
                                    }else {
                                        addNewTagNameAndMemRequset();
                                    }
                                } else {
                                    finish();
                                }
                            }
                        }).build();
            }else{
                // The no-name dialog is built only once and then reused on later back presses. The
                // named-tag dialog above is rebuilt every time.
                if(logoutDialog == null){
                    logoutDialog = new LollipopDialog.Builder(this)
                            .setContent(R.string.tell_user_info)
                            .setPositiveButtonText(R.string.now_to_set)
                            .setNegativeButtonText(R.string.notsave)
                            .setDialogListener(new LollipopDialog.LollipopDialogListener() {
                                @Override
                                public void onButtonClick(LollipopDialog.ButtonId ids) {
                                    // Positive opens the name editor so the user can set a name,
                                    // and the result comes back through
                                    // EDIT_TAG_NAME_REQUEST_CODE; negative closes the screen
                                    // without saving.
                                    if (ids == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                        Intent intent = new Intent(AddNewTagActivity.this,EditTagNameActivity.class);
                                        intent.putExtra("获取标签名字",addTagName.getText().toString());
                                        startActivityForResult(intent,EDIT_TAG_NAME_REQUEST_CODE);
                                    } else {
                                        logoutDialog.dismiss();
                                        finish();
                                    }
                                }
                            }).build();
                }
            }
            logoutDialog.show();

        }else {
            finish();
        }
    }
    /**
     * Shows datas in its current order and handles both row gestures: a tap opens the member's
     * profile, and a long press offers to delete the member.
     */
    class AddTagAdapter extends BaseAdapter implements View.OnLongClickListener, View.OnClickListener {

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
            // Rows are recycled through a ViewHolder stored in the view tag. The listeners are
            // attached only on inflation, because the holder's data field is updated on every
            // bind.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(AddNewTagActivity.this, R.layout.edit_tag_group_member_list_item, null);
                holder.pinyin = (TextView) convertView.findViewById(R.id.pinyin);
                holder.headView = (ImageView) convertView.findViewById(R.id.thumb);
                holder.nickname = (TextView) convertView.findViewById(R.id.nick_name);
                holder.line1View = convertView.findViewById(R.id.line1);
                convertView.setOnLongClickListener(this);
                convertView.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GroupMemberModel groupMemberModel = datas.get(position);
            // Storing the bound member on the holder lets the click and long-click handlers know
            // which member the tapped row shows.
            holder.data = groupMemberModel;
            holder.pinyin.setText(groupMemberModel.getPinyin());
            // A letter header shows on the first row and wherever the pinyin differs from the
            // previous row. For pinyins A, A, B, headers appear at rows 0 and 2 only.
            if (position == 0) {
                holder.pinyin.setVisibility(View.VISIBLE);
            } else if (!(groupMemberModel.getPinyin()).equals(datas.get(position - 1).getPinyin())) {
                holder.pinyin.setVisibility(View.VISIBLE);
            } else {
                holder.pinyin.setVisibility(View.GONE);
            }
            MediaUtil.displayImage(groupMemberModel.getHeadPic(), holder.headView);
            holder.nickname.setText(groupMemberModel.getNickName());
            return convertView;
        }

        /**
         * Returns true so the long press is consumed and the row's tap handler does not also open
         * the profile.
         */
        @Override
        public boolean onLongClick(final View view) {
            deleteItemDialog = new LollipopDialog.Builder(AddNewTagActivity.this)
                    .setTitle(R.string.warmprompt)
                    .setContent(R.string.make_sure_to_delete)
                    .setPositiveButtonText(R.string.delete)
                    .setNegativeButtonText(R.string.cancel)
                    .setDialogListener(new LollipopDialog.LollipopDialogListener() {
                        @Override
                        public void onButtonClick(LollipopDialog.ButtonId buttonId) {
                            switch (buttonId) {
                                case BUTTON_POSITIVE:
                                    // The holder is read when the dialog button is pressed, so the
                                    // member removed is the one bound to that row at that moment.
                                    ViewHolder tag = (ViewHolder) view.getTag();
                                    // Removal by object depends on GroupMemberModel's equals.
                                    datas.remove(tag.data);
                                    labelMemberNumView.setText("标签成员(" + datas.size() + ")");
                                    // The id string and count are rebuilt after removal so a later
                                    // save sends only the remaining members.
                                    sbAddTagMem = new StringBuilder();
                                    if (datas != null) {
                                        for(int i = 0;i<datas.size();i++){
                                            if (i == datas.size()-1){
                                                sbAddTagMem.append(datas.get(i).getUserId());
                                            }else {
                                                sbAddTagMem.append(datas.get(i).getUserId() + ",");
                                            }
                                        }
                                        if (datas.size()>0){
                                            line1.setVisibility(View.GONE);
                                            letterListView.setVisibility(View.VISIBLE);
                                        }else{
                                            // Removing the last member disables save. While
                                            // members remain, the save button's state is left as
                                            // it was.
                                            saveView.setEnabled(false);
                                            line1.setVisibility(View.VISIBLE);
                                            letterListView.setVisibility(View.GONE);
                                        }

                                    }
                                    // Refreshes the list so the removed row disappears and the
                                    // headers are recalculated from the new neighbours.
                                    notifyDataSetChanged();
                                    break;
                                case BUTTON_NEGATIVE:
                                    deleteItemDialog.dismiss();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).build();
            deleteItemDialog.show();
            return true;
        }

        /**
         * Opens the profile of the tapped row's member, passing id, nickname and avatar.
         */
        @Override
        public void onClick(View view) {
            ViewHolder tag = (ViewHolder) view.getTag();
            Intent intent = new Intent(AddNewTagActivity.this, PersonalActivity.class);
            intent.putExtra("personalId", tag.data.getUserId()).putExtra("personalName", tag.data.getNickName()).putExtra("head_view", tag.data.getHeadPic());
            // onActivityResult has no case for this request code, so the result falls through to
            // the default branch.
            startActivityForResult(intent, START_PERSOANL_ACTIVITY_REQUSET_CODE);
        }

        /**
         * Holds one row's views and the member currently bound to that row.
         */
        private class ViewHolder {
            private TextView pinyin;     //显示拼音的控件
            private TextView nickname;   //显示成员名字的控件
            private ImageView headView;   //显示头像的控件
            private GroupMemberModel data;  //存储数据信息
            private View line1View;
        }
    }
}
