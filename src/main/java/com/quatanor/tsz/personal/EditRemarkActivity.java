/*
 * Lets the user edit the remark name and the group labels of another user, then returns both to
 * the calling screen through setResult. checkIntent reads the old remark, the original
 * comma-joined label string and the label ids, and initView needs those fields already filled.
 * Tapping the label text opens DivideGroupLabelActivity, and its result replaces the displayed
 * labels and the array sent back. The action-bar save button, the back button and a
 * save-or-discard dialog all finish with the same result extras, "labelArray" as a String[] and
 * RESULT_REMARK_STRING.
 */
package com.quatanor.tsz.personal;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.redpacketgroup.my.DivideGroupLabelActivity;

import org.json.JSONObject;

/**
 * 修改用户备注和标签
 */
public class EditRemarkActivity extends BaseActivity implements View.OnClickListener {

    private static final int GET_USER_IN_GROUP_LABEL_REQUEST_CODE = 0x01;  //查询用户在群中的角色属性标签的请求码
    private static final String RESULT_LABEL_STRING = "newUserLabel";  //用户新的标签
    public static final String PARAM_OLD_REMARK_STRING = "oldRemark";  //老的昵称的备注
    public static final String RESULT_REMARK_STRING = "resultRemark";  //将要返回给上一个界面的备注
    /**
     * Passed to every setResult call in this class and never changed here.
     */
    private int Result_Code = 0x00;

    private TextView saveView;
    private EditText ed_remarkUserName;  //用户备注
    private TextView tv_labelName;  //用户的角色
    private String oldRemark;  //用户之前备注的名字
    private long persoanlId;   //传进来的用户id
    private int groupId;   //群Id
    private String userId;  //点击消息用户Id
    private String groupLabel;  //用户在群中的身份标签
    private String labelArray;  //所属群的当前用户所有标签的拼接
    /**
     * Stays null until the label picker returns. The save paths then fall back to splitting the
     * displayed label text on commas.
     */
    private String[] labelArrayss;  //所属群的当前用户所有标签的拼接字符转成的字符串数组
    /**
     * The labels as they were on entry. Comparing them with tv_labelName decides whether saving is
     * needed and how back behaves.
     */
    private String labelArraysString;  //当前用户原标签的拼接,是记录原始的,不在操作中修改
    private String nickName; //用户昵称
    private long groupUserId;   //当前创建群的用户的userId
    private LollipopDialog changeItemDialog;    //是否保存的提示对话框
    /**
     * Passed straight through to the label picker as "labelIds".
     */
    private long[] labelIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.remark_label);
        setContentView(R.layout.activity_username_label_remark);
        initView();
    }

    @SuppressWarnings("deprecation")
    private void initView() {
        //初始化Bar上的保存按钮
        saveView = new TextView(this);
        saveView.setTextColor(getResources().getColor(R.color.color_main));
        saveView.setTextSize(14);
        saveView.setText(R.string.save);
        // Starts disabled and is enabled only by later edits to the labels or the remark.
        saveView.setEnabled(false);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        saveView.setPadding(padding * 2, padding, padding * 2, padding);
        saveView.setOnClickListener((View view) -> {
            Intent intent = new Intent();
            // If the user never picked labels, the array sent back is rebuilt from the text shown,
            // e.g. "a,b" becomes {"a","b"}.
            if (labelArrayss == null) {
                labelArrayss = tv_labelName.getText().toString().split(",");
            }
            intent.putExtra("labelArray", labelArrayss);
            intent.putExtra(RESULT_REMARK_STRING, ed_remarkUserName.getText().toString());
            setResult(Result_Code, intent);
            finish();
        });
        saveView.setBackgroundResource(R.drawable.save_button_selector);
        saveView.setClickable(true);
        saveView.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = padding * 2;
        // The button is added to the base activity's action bar, aligned right and vertically
        // centred.
        getBaseActionBar().addView(saveView, params);
        ed_remarkUserName = (EditText) findViewById(R.id.remark_user_name);
        tv_labelName = (TextView) findViewById(R.id.label_name);
        tv_labelName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only while the displayed labels differ from the original string.
                // It turns off again if the picker restores them.
                if (labelArraysString.equals(tv_labelName.getText().toString())) {
                    saveView.setEnabled(false);
                } else {
                    saveView.setEnabled(true);
                }
            }
        });
        // Labels are shown in red only when the original string is non-empty. Otherwise the
        // layout's own text stays.
        if (!"".equals(labelArraysString)) {
            tv_labelName.setTextColor(Color.RED);
            // Setting the text here fires the watcher above, but the text equals the original, so
            // save stays disabled.
            tv_labelName.setText(labelArraysString);
        }
        tv_labelName.setOnClickListener(this);
        ed_remarkUserName.setText(oldRemark);  //设置当前备注
        // Puts the cursor after the last character of the pre-filled remark.
        ed_remarkUserName.setSelection(ed_remarkUserName.getText().length());  //确定光标的位置当前输入的长度的位置
        ed_remarkUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int mTextMaxlength = 60;
                Editable editable = ed_remarkUserName.getText();
                String str = editable.toString().trim();
                int selEndIndex = Selection.getSelectionEnd(editable);
                // Width units: characters from 32 to 122 count 1 and all others count 2, against a
                // limit of 60. For example, 30 two-unit characters reach exactly 60, and a 31st
                // makes 62, which triggers the cut.
                int i = 0; //当前文字的总长度,英文和数字算1,其他字符算2
                for (int j = 0; j < str.length(); j++) {
                    char charAt = str.charAt(j);
                    if (charAt >= 32 && charAt <= 122) { //判断是否是英文和数字
                        i++;
                    } else {
                        i = i + 2;
                    }
                    if (i > mTextMaxlength) {
                        // Keeps the trimmed text up to, but not including, the character that went
                        // past the limit. The setText call runs this watcher again on the shorter
                        // text.
                        String newStr = str.substring(0, j);
                        ed_remarkUserName.setText(newStr);
                        editable = ed_remarkUserName.getText();
                        int newLen = editable.length();
                        // The old cursor position can lie past the shortened text, so it is
                        // clamped to the new length before it is restored.
                        if (selEndIndex > newLen) {
                            selEndIndex = editable.length();
                        }
                        Selection.setSelection(editable, selEndIndex);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the remark enables save, even one that ends back at the original
                // text.
                saveView.setEnabled(true);
            }
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        oldRemark = intent.getStringExtra(PARAM_OLD_REMARK_STRING);
        persoanlId = intent.getLongExtra("personalId", 0l);
        groupId = intent.getIntExtra("groupId", 0);
        userId = intent.getStringExtra("userId");
        // The same extra as oldRemark. It is kept separately as the value to compare against on
        // back, and as the value returned by "not save".
        nickName = intent.getStringExtra(PARAM_OLD_REMARK_STRING);
        labelArraysString = intent.getStringExtra("labelArray");
        labelIds = intent.getLongArrayExtra("labelId");
        // The screen is accepted only when an existing, non-empty remark is supplied.
        return oldRemark == null || "".equals(oldRemark) ? false : true;
    }


    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, DivideGroupLabelActivity.class);
        intent.putExtra("groupId", groupId)
                .putExtra("userId", userId)
                .putExtra("personalId", persoanlId)
                .putExtra("groupUserId", groupUserId);
        String oldLabels = tv_labelName.getText().toString();
        // The current labels are sent as an array so the picker starts from what is shown now,
        // including earlier unsaved picks.
        String[] oldLabelArrays = oldLabels.split(",");
        intent.putExtra("userLabel", oldLabelArrays);
        intent.putExtra("labelIds", labelIds);
        startActivityForResult(intent, GET_USER_IN_GROUP_LABEL_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GET_USER_IN_GROUP_LABEL_REQUEST_CODE: {
                // A picker closed without data returns here, before the super call, and leaves the
                // labels unchanged.
                if (data != null) {
                    labelArray = data.getStringExtra("labelArray");
                    tv_labelName.setText(labelArray);  //设置标签
                    // Keeps the array in step with the text so the save paths send the picked
                    // labels and do not re-split the text.
                    labelArrayss = labelArray.split(",");
                    groupLabel = data.getStringExtra("groupLabel");  //群里的标签
                    tv_labelName.setTextColor(Color.RED);
                    tv_labelName.setTextSize(14);
                } else {
                    return;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onBackButtonClicked(View view) {
        // An empty remark is sent back at once, with no dialog and no labels.
        if ("".equals(ed_remarkUserName.getText().toString())) {  //如果将备注改为空,点击返回键时,就会，直接返回空的备注，去上一个界面，设置备注和标签
            Intent intent = new Intent();
            intent.putExtra(RESULT_REMARK_STRING, "");
            setResult(Result_Code, intent);
            finish();
        } else if (ed_remarkUserName.getText().toString().equals(nickName) && labelArraysString.equals(tv_labelName.getText().toString())) {  //原先备注昵称的有内容,不操作点击返回时,直接返回
            finish();
        } else {
            changeHintDialog();
        }
    }

    private void changeHintDialog() {
        // The dialog and its captured result intent are built once and reused if back is pressed
        // again.
        if (changeItemDialog == null) {
            Intent intent = new Intent();
            changeItemDialog = new LollipopDialog.Builder(this)
                    .setContent(R.string.save_this_time_edit) //是否保存本次编辑，这个
                    .setPositiveButtonText(R.string.save)
                    .setNegativeButtonText(R.string.notsave)
                    .setDialogListener((LollipopDialog.ButtonId buttonId) -> {
                        switch (buttonId) {
                            case BUTTON_POSITIVE:
                                if (labelArrayss == null) {
                                    labelArrayss = tv_labelName.getText().toString().split(",");
                                }
                                intent.putExtra("labelArray", labelArrayss);
                                intent.putExtra(RESULT_REMARK_STRING, ed_remarkUserName.getText().toString());
                                setResult(Result_Code, intent);
                                finish();
                                break;
                            // "Not save" returns the original remark and leaves out the label
                            // array.
                            case BUTTON_NEGATIVE:
                                changeItemDialog.dismiss();
                                intent.putExtra(RESULT_REMARK_STRING, nickName);
                                setResult(Result_Code, intent);
                                finish();
                                break;
                        }
                    })
                    .build();
        }
        changeItemDialog.show();
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        super.onResponse(response, requestCode);
    }

}
