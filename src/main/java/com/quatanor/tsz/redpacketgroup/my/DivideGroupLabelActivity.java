package com.quatanor.tsz.redpacketgroup.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.GroupAllTagModel;
import com.quatanor.tsz.view.FlowLayout;
import com.quatanor.tsz.view.TagItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 小群标签
 * @PackageName: com.quatanor.tsz.redpacketgroup.my
 * @FileName: DivideGroupLabelActivity
 */
public class DivideGroupLabelActivity extends BaseActivity implements View.OnClickListener {

    private int groupId;
    private long memberIds;
    private String userId;
    private TextView saveView;
    private int addTagChildCount;
    private String [] oldLabelArrays;
    private FlowLayout addTag;

    FlowLayout mTagLayout,mAddTagLayout;
    EditText mEditText;
    private ArrayList<TagItem> mAddTags = new ArrayList<>();
    ArrayList<String> mTextStr = new ArrayList<>();
    private static final int BACK_TAG_NAME = 1;
    private static final int GET_GROUP_ALL_TAG_REQUEST_CODE = 2;
    private static final int ADD_DIVIDE_GROUP_LABEL_REQUEST_CODE = 3;
    private static final int UPDATA_GROUP_MEMBER_LABEL_REQUEST_CODE = 4;

    private StringBuilder sbNewLabel,sbNewLabelId,sbOldLabel,sbOldLabelId;
    private Map<String, Integer> labelMap = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.divide_group_tag);
        setContentView(R.layout.activity_divide_group_label);
        initView();
        getUserAllLabelInGroup();
    }

    private void showDialogView(){
        LollipopDialog saveDialog = new LollipopDialog.Builder(TszApplication.getInstance().getActivityStackTop())
                .setTitle(R.string.app_name)
                .setStyle(LollipopDialog.Style.STYLE_SELECT)
                .setCancelable(false)
                .setPositiveButtonText(R.string.save)
                .setNegativeButtonText(R.string.notsave)
                .setContent("保存本次编辑？")
                .setDialogListener(buttonId -> {
                    switch (buttonId) {
                        case BUTTON_POSITIVE:
                            // updateMemberLabel must run first, because it builds sbNewLabel and
                            // sbNewLabelId.
                            updateMemberLabel();
                            Intent intent = new Intent();
                            intent.putExtra("labelArray",sbNewLabel.toString());
                            intent.putExtra("groupLabel",sbNewLabelId.toString());
                            // The caller receives the same result as from the save button.
                            setResult(BACK_TAG_NAME,intent);
                            finish();
                            break;
                        case BUTTON_NEGATIVE:
                            finish();
                            break;
                        default:
                            break;
                    }
                }).build();
        saveDialog.show();
    }

    /**
     * Returns the index of the first tag with exactly this text, or -1 if there is none.
     */
    protected int idxTextTag(String text) {
        int mTagCnt = mAddTags.size();
        for (int i = 0; i < mTagCnt; i ++) {
            TagItem item = mAddTags.get(i);
            if (text.equals(item.tagText)) {
                return i;
            }
        }
        return -1;
    }

    private void initLayout(){

       for (int i = 0; i < mTextStr.size(); i ++){
           final int pos = i;
           final TextView text = (TextView) LayoutInflater.from(this).inflate(R.layout.tag_text, mTagLayout, false);
           text.setText(mTextStr.get(i));
           int padding = getResources().getDimensionPixelOffset(R.dimen.margin_middle_size_9);
           text.setPadding(padding * 2, 6, padding * 2, 6);
           // Tapping a chip toggles it. Every tag view is first reset to its plain text and
           // inactive state, then the name is added or removed.
           text.setOnClickListener(v -> {
               saveView.setEnabled(true);
               text.setActivated(!text.isActivated());
               doResetAddTagsStatus();
               if (text.isActivated()){
                   boolean bResult = doAddText(mTextStr.get(pos), false, pos);
                   text.setActivated(bResult);
               }
               else
                   doDelText(mTextStr.get(pos));
           });
           mTagLayout.addView(text);
       }
    }

    protected void doDelText(String string) {
        int idx;
        int mTagCnt = mAddTags.size();
        // Deleting any tag shows the EditText again.
        mEditText.setVisibility(View.VISIBLE);
        for (idx = 0; idx < mTagCnt; idx ++) {
            TagItem item = mAddTags.get(idx);
            if (! string.equals(item.tagText)) continue;
            // Index idx is valid in both mAddTagLayout and mAddTags because their orders match.
            mAddTagLayout.removeViewAt(idx);
            mAddTags.remove(idx);
            // For non-custom tags, idx is the index of the chip in mTagLayout, which is
            // deactivated here to match.
            if (!item.tagCustomEdit)
                mTagLayout.getChildAt(item.idx).setActivated(false);
            break;
        }
    }

    private boolean doAddText(String text, boolean custom, int idx) {
        int tempIdx = idxTextTag(text);
        // A name that is already present is not added again. Its entry is marked non-custom, and
        // its idx is set to the given chip position.
        if (tempIdx >= 0) {
            TagItem item = mAddTags.get(tempIdx);
            item.tagCustomEdit = false;
            item.idx = idx;
        } else {
            int tagCnt = mAddTags.size();
            TagItem item = new TagItem();
            item.tagText = text;
            item.tagCustomEdit = custom;
            item.idx = idx;
            mAddTags.add(item);
            TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.addtag_text, mAddTagLayout, false);
            int padding = getResources().getDimensionPixelOffset(R.dimen.margin_middle_size_9);
            view.setPadding(padding * 2, 6, padding * 2, 6);
            item.mView = view;
            view.setText(text);
            view.setGravity(Gravity.CENTER_VERTICAL);
            // Inserting at tagCnt keeps mAddTags and the first children of mAddTagLayout in the
            // same order. doDelText's removeViewAt relies on that order.
            mAddTagLayout.addView(view, tagCnt);
        }
        // Always true, so a tapped chip stays activated after doAddText.
        return true;
    }

    protected void doResetAddTagsStatus() {
        int cnt = mAddTags.size();
        for (int idx = 0; idx < cnt; idx ++) {
            TagItem item = mAddTags.get(idx);
            item.mView.setActivated(false);
            item.mView.setText(item.tagText);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void initView() {
        saveView = new TextView(this);
        saveView.setTextColor(getResources().getColor(R.color.color_main));
        saveView.setTextSize(14);
        saveView.setText(R.string.save);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        saveView.setPadding(padding * 2, padding, padding * 2, padding);
        saveView.setBackgroundResource(R.drawable.save_button_selector);
        saveView.setClickable(true);
        saveView.setGravity(Gravity.CENTER_VERTICAL);
        saveView.setOnClickListener(this);
        saveView.setEnabled(false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = padding * 2;
        getBaseActionBar().addView(saveView, params);

        mTagLayout = (FlowLayout) findViewById(R.id.tag_layout);
        mAddTagLayout = (FlowLayout) findViewById(R.id.addtag_layout);
        mEditText = (EditText)findViewById(R.id.add_edit);
        addTag = (FlowLayout) findViewById(R.id.addtag_layout);
        // This count is taken again in onResponse once the old labels are restored.
        addTagChildCount = addTag.getChildCount();

        // Tapping the tag area focuses the EditText and toggles the soft keyboard.
        mAddTagLayout.setOnClickListener(view -> {
            mEditText.setFocusable(true);
            mEditText.setFocusableInTouchMode(true);
            mEditText.requestFocus();
            final InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        });

        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Width rule: characters from 32 to 122 count 1 and all others count 2. At
                        // the first character that pushes the total past 18, the text is cut just
                        // before it. For example, 17 ASCII letters followed by one wide character
                        // reach 19, so only the 17 letters remain.
                        int mTextMaxlength = 0;
                        int newLen = 0;
                        Editable editable = mEditText.getText();
                        String str = editable.toString().trim();
                        int selEndIndex = Selection.getSelectionEnd(editable);
                        for (int i = 0; i < str.length(); i++) {
                            // ASCII characters count as 1, others as 2; cut the text once it exceeds 18
                            char c = str.charAt(i);
                            if (c < 32 || c > 122) {
                                mTextMaxlength += 2;
                            } else {
                                mTextMaxlength += 1;
                            }
                            if (mTextMaxlength > 18) {
                                String newStr = str.substring(0, i);
                                // setText fires this watcher again. The shorter text passes the
                                // check on that run, so the nesting stops.
                                mEditText.setText(newStr);
                                editable = mEditText.getText();
                                newLen = editable.length();
                                // Keeps the cursor inside the shortened text, so setSelection
                                // never gets an index past the end.
                                if (selEndIndex > newLen) {
                                    selEndIndex = editable.length();
                                }
                                Selection.setSelection(editable, selEndIndex);
                            }
                        }
                    }


            @Override
            public void afterTextChanged(Editable s) {
                String str = mEditText.getText().toString();
                // Save stays enabled while there is typed text or the tag layout holds at least
                // one tag besides the EditText.
                if (str.isEmpty() && addTag.getChildCount()<2){
                    saveView.setEnabled(false);
                }else {
                    saveView.setEnabled(true);
                }
            }
        });
        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Done adds the trimmed text as a custom tag unless a tag with that text already
            // exists, then clears the field. Returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String text = mEditText.getEditableText().toString().trim();
                if (text.length() > 0) {
                    if (idxTextTag(text) < 0)
                        doAddText(text, true, -1);
                    mEditText.setText("");
                }
                return true;
            }
            return false;
        });
    }

    @Override
    protected void onBackButtonClicked(View v) {
        // Only a change in the number of tag layout children brings up the save prompt. Swapping
        // one tag for another, or typing without adding, does not.
        if (addTagChildCount != addTag.getChildCount()){
            showDialogView();
        }else {
            super.onBackButtonClicked(v);
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Missing extras leave groupId and memberIds at 0 and userId null.
        groupId = intent.getIntExtra("groupId",0);
        memberIds = intent.getLongExtra("personalId",0);
        userId = intent.getStringExtra("userId");
        oldLabelArrays = intent.getStringArrayExtra("userLabel");
        long[] oldLabelIds = intent.getLongArrayExtra("labelIds");
        // Joins the ids into a comma list, for example {5, 9} becomes "5,9". A null array leaves
        // sbOldLabelId null.
        if (oldLabelIds != null){
            sbOldLabelId = new StringBuilder();
            for (int i = 0;i < oldLabelIds.length; i++){
                if (i != oldLabelIds.length - 1){
                    sbOldLabelId.append(oldLabelIds[i] + ",");
                }else {
                    sbOldLabelId.append( oldLabelIds[i]);
                }
            }
        }

        // The old names are joined the same way. A null array leaves sbOldLabel null, which
        // updateMemberLabel treats as having no old labels.
        if (oldLabelArrays != null){
            sbOldLabel = new StringBuilder();
            for (int i = 0;i < oldLabelArrays.length; i++){
                if (i != oldLabelArrays.length - 1){
                    sbOldLabel.append(oldLabelArrays[i] + ",");
                }else {
                    sbOldLabel.append(oldLabelArrays[i]);
                }
            }
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Builds the label strings and sends the requests before the result intent reads the
        // strings.
        updateMemberLabel();
        Intent intent = new Intent();
        intent.putExtra("labelArray",sbNewLabel.toString());
        intent.putExtra("groupLabel",sbNewLabelId.toString());
        setResult(BACK_TAG_NAME,intent);
        finish();
    }

    private void updateMemberLabel(){
        sbNewLabel = new StringBuilder();
        sbNewLabelId = new StringBuilder();
        // The last child of mAddTagLayout is always the EditText, because doAddText inserts each
        // tag before it. So the loop stops at count - 1, and child count - 2 is the last tag,
        // which gets no trailing comma. For example, 3 tags plus the EditText make 4 children:
        // indices 0 and 1 get a comma, and index 2 does not.
        String[] labelArray = new String[mAddTagLayout.getChildCount()];
        ArrayList<String> newLabelNames = new ArrayList<>();
        for (int i = 0;i < mAddTagLayout.getChildCount() -1; i ++){
            TextView addTextView = (TextView) mAddTagLayout.getChildAt(i);
            labelArray[i] = addTextView.getText().toString();
            // Ids come from labelMap, which is filled only by the group label response. A tag
            // name the map lacks (one added with the Done key) has no id yet, so it is created
            // through ADD_DIVIDE_GROUP_LABEL below.
            if (labelMap.get(labelArray[i]) == null) {
                newLabelNames.add(labelArray[i]);
            } else {
                sbNewLabelId.append(sbNewLabelId.length() > 0 ? "," : "").append(labelMap.get(labelArray[i]));
            }
            if (i != mAddTagLayout.getChildCount() -2){
                sbNewLabel.append(labelArray[i] + ",");
            }else {
                sbNewLabel.append(labelArray[i]);
            }
        }
        // Text still in the EditText is added to the names, but it has no id, so it is sent
        // separately through ADD_DIVIDE_GROUP_LABEL below.
        EditText ed = (EditText) mAddTagLayout.getChildAt(mAddTagLayout.getChildCount() - 1);
        String edLabel = ed.getText().toString();
        if (!edLabel.equals("")){
            // A comma goes before the typed label only when the layout holds at least one tag.
            if (mAddTagLayout.getChildCount() > 1){
                sbNewLabel.append("," + edLabel);
            }else {
                sbNewLabel.append(edLabel);
            }
        }

        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", userId);
            params.put("groupId", ""+groupId);
            // oldGroupLabel is empty when the member had no old label names. It holds the old ids
            // when both names and ids came in, and it is left out when names came without ids.
            if (sbOldLabel == null || "".equals(sbOldLabel.toString())){
                params.put("oldGroupLabel","");
            }
            else if (sbOldLabelId!=null) {
                params.put("oldGroupLabel", sbOldLabelId.toString());
            }
            params.put("groupLabel",sbNewLabelId.toString());
            addRequest(Url.UPDATA_GROUP_MEMBER_LABEL, params, UPDATA_GROUP_MEMBER_LABEL_REQUEST_CODE);
            // The new tags, then the raw EditText text, untrimmed, each go in a request of their
            // own together with the login user id rather than the userId extra.
            if (!"".equals(mEditText.getText().toString())){
                newLabelNames.add(mEditText.getText().toString());
            }
            for (String labelName : newLabelNames) {
                HashMap<String, String> params1 = new HashMap<>();
                params1.put("userId", TszApplication.getInstance().getLoginModel().id);
                params1.put("groupId", ""+groupId);
                params1.put("labelName", labelName);
                params1.put("memberIds", ""+memberIds);
                addRequest(Url.ADD_DIVIDE_GROUP_LABEL, params1, ADD_DIVIDE_GROUP_LABEL_REQUEST_CODE);
            }

        }
    }

    private void getUserAllLabelInGroup(){
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> params = new HashMap<>();
            params.put("groupId", ""+groupId);
            addRequest(Url.GET_DIVIDE_GROUP_ALL_LABEL, params, GET_GROUP_ALL_TAG_REQUEST_CODE);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_GROUP_ALL_TAG_REQUEST_CODE:
                // Rebuilt on every response. If two labels share a name, the later one's id wins.
                labelMap = new HashMap<>();
                if (response.has("success")){
                    JSONArray data = response.optJSONArray("data");
                    // Each label becomes one chip in mTagLayout, in the order the response gives.
                    for (int i = 0; i < data.length(); i++) {
                        GroupAllTagModel tagModel = new GroupAllTagModel(data.optJSONObject(i));
                        labelMap.put(tagModel.labelName, tagModel.id);
                        mTextStr.add(tagModel.labelName);
                    }
                    initLayout();

                    if (oldLabelArrays != null) {
                        for (int i = 0; i < oldLabelArrays.length; i++) {
                            // Every old label is looked at.
                            if (oldLabelArrays[i] != null) {
                                if (mTextStr.contains(oldLabelArrays[i])){
                                    // Old labels are restored as custom entries, with idx set to
                                    // their position in the old array.
                                    doAddText(oldLabelArrays[i],true,i);
                                }
                                for (int j = 0; j < mTextStr.size(); j++) {
                                    TextView tv = (TextView) mTagLayout.getChildAt(j);
                                    // Activates every chip whose text equals the old label, so the
                                    // chip row matches the restored tags.
                                    if (tv.getText().equals(oldLabelArrays[i])) {
                                        mTagLayout.getChildAt(j).setActivated(true);
                                    }
                                }
                            }
                        }
                    }
                    addTagChildCount = addTag.getChildCount();
                }
                break;
            default:
                break;
        }
        super.onResponse(response, requestCode);
    }


}
