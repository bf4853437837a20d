/*
 * Lets the user edit one tag name and hands the result back to the calling screen. The old name
 * arrives as an intent extra. It pre-fills the text box, and the keyboard opens shortly
 * afterwards. A text watcher caps the name by a weighted length and keeps the action-bar save
 * button enabled only while the box has text. Save always returns the typed text. Back returns the
 * text unchanged, falls back to the old name when the box is empty, or asks through a dialog when
 * the name was changed. Every outcome uses result code 1 with the name stored under the same extra
 * key.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class EditTagNameActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The same key carries the old name in and the new name out.
     */
    public static final String GET_NEW_TAG_NAME_CODE = "获取标签名字";// 传输标签名的key

    private TextView tellMaxNum;
    private EditText addNewName;
    private TextView saveView;
    private TextView editTagHint;
    private String preTagName;

    /**
     * 编辑标签名后返回的结果码
     */
    public final static int NEW_TAG_NAME_RESULT_CODE = 1;

    private static final int SAVE_VIEW_FLAG = 2;
    private static final int BACK_VIEW_FLAG = 3;

    private LollipopDialog saveTagNameDialog;

    @Override
    public boolean checkIntent(Intent intent) {
        // Returns true without checking, so the screen opens whether or not the extra is present.
        preTagName = intent.getStringExtra(GET_NEW_TAG_NAME_CODE);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.edit_tag_name));//设置标题
        setContentView(R.layout.activity_edit_tags_name);

        initView();
    }

    private void initView() {
        addNewName = (EditText) findViewById(R.id.add_tag_name);//填写标签名的文本框
        addNewName.setFocusableInTouchMode(true);
        addNewName.requestFocus();
        addNewName.setText(preTagName);//初始化填充名
        addNewName.setSelection(addNewName.getText().length());//光标移到文本末尾

        // 延迟弹出软键盘
        Timer autoShow = new Timer();
        // The timer runs once after 500 ms and then cancels itself, which ends the timer thread.
        autoShow.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) addNewName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(addNewName, 0);
                autoShow.cancel();
            }
        }, 500);

        // The watcher is registered after the pre-fill on purpose. afterTextChanged uses saveView,
        // which is still null until it is built below.
        addNewName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // The weight counts characters from ' ' to 'z' as 1 and everything else as 2. For
                // example, "ab" plus one Chinese character weighs 1 + 1 + 2 = 4.
                int mTextMaxlength = 0;
                Editable editable = addNewName.getText();
                // The count runs over the trimmed text, so leading and trailing spaces are not
                // counted and index i refers to the trimmed string.
                String str = editable.toString().trim();
                // The cursor position is captured before setText replaces the content, so it can
                // be restored afterwards.
                int selEndIndex = Selection.getSelectionEnd(editable);
                // ' '到'z'之间的字符计1，其他字符计2，超过30时截断
                for (int i = 0; i < str.length(); i++) {
                    char c = str.charAt(i);

                    if (c >= ' ' && c <= 'z') {
                        mTextMaxlength = mTextMaxlength + 1;
                    } else {
                        mTextMaxlength = mTextMaxlength + 2;
                    }
                    // Take 29 letters followed by one Chinese character. At i = 29 the weight
                    // reaches 29 + 2 = 31, so the box is reset to the first 29 characters.
                    if (mTextMaxlength > 30) {
                        // 取新字符串前i位
                        String newStr = str.substring(0, i);
                        // Calling setText here fires this watcher again on the shorter text.
                        addNewName.setText(newStr);
                        editable = addNewName.getText();
                        // 新字符串的长度
                        int newLen = editable.length();
                        // 旧光标位置超过字符串长度
                        if (selEndIndex > newLen) {
                            // The old cursor is clamped to the new length so that setSelection
                            // stays within range.
                            selEndIndex = editable.length();
                        }
                        // 设置新光标所在的位置
                        Selection.setSelection(editable, selEndIndex);
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            // 输入框内容变化时，根据是否有文字设置保存按钮状态
            @Override
            public void afterTextChanged(Editable s) {
                // The check does not trim, so text made only of spaces still enables the save
                // button.
                if (addNewName.getText().toString().isEmpty()) {// 当没有文字时，保存按钮失效
                    saveView.setEnabled(false);
                } else {
                    saveView.setEnabled(true);
                }
            }
        });

        // The save button is built in code and placed on the base action bar rather than in the
        // layout.
        saveView = new TextView(this);
        saveView.setTextColor(getResources().getColor(R.color.color_main));
        saveView.setTextSize(14);
        saveView.setText(R.string.save);
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        saveView.setPadding(margin * 2, margin, margin * 2, margin);
        saveView.setBackgroundResource(R.drawable.save_button_selector);
        saveView.setClickable(true);
        saveView.setGravity(Gravity.CENTER_VERTICAL);
        // Initial state: the button is enabled only when the pre-filled name is non-empty and
        // differs from the fixed example string.
        if (!(addNewName.getText().toString().isEmpty()
                || addNewName.getText().toString().equals("例如家人，朋友"))) {
            saveView.setEnabled(true);
        } else
            saveView.setEnabled(false);
        // Saving skips every comparison and returns the current text even when it equals the old
        // name.
        saveView.setOnClickListener(v -> {
            ToAddNewTagActivity(SAVE_VIEW_FLAG);
        });
        // Places the button at the right end of the action bar, centred vertically, with a margin
        // twice the middle size.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.rightMargin = 2 * margin;
        getBaseActionBar().addView(saveView, layoutParams);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();


    }

    /***
     * 判断各种条件保存监听事件合法性
     */
    public void ToAddNewTagActivity(int Flag) {
        // Back is decided in order: an unchanged name returns as-is, an empty box returns the old
        // name, and any other text opens the save prompt.
        if (Flag == BACK_VIEW_FLAG) {
            Intent intent = new Intent();
            // When both the old name and the box are empty, this first branch applies and returns
            // the empty text.
            if (preTagName.equals(addNewName.getText().toString())) {

                intent.putExtra(GET_NEW_TAG_NAME_CODE, addNewName.getText().toString());
                setResult(EditTagNameActivity.NEW_TAG_NAME_RESULT_CODE, intent);
                finish();

            } else if ("".equals(addNewName.getText().toString())) {

                intent.putExtra(GET_NEW_TAG_NAME_CODE, preTagName); // 当文本空白时，不改变名字
                setResult(EditTagNameActivity.NEW_TAG_NAME_RESULT_CODE, intent);
                finish();

            } else if (!preTagName.equals(addNewName.getText().toString())) {

                // The dialog is built only once and shown again on each later back press.
                if (saveTagNameDialog == null) {

                    // The listener keeps the intent from the first back press and reuses it on
                    // later ones. It reads the box only when a button is pressed, so it saves the
                    // latest text.
                    saveTagNameDialog = new LollipopDialog.Builder(this)
                            .setTitle(R.string.warmprompt)
                            .setContent(R.string.save_this_edit)
                            .setPositiveButtonText(R.string.save)
                            .setNegativeButtonText(R.string.notsave)
                            .setDialogListener(new LollipopDialog.LollipopDialogListener() {
                                @Override
                                public void onButtonClick(LollipopDialog.ButtonId buttonId) {
                                    switch (buttonId) {
                                        case BUTTON_POSITIVE:
                                            intent.putExtra(GET_NEW_TAG_NAME_CODE, addNewName.getText().toString());
                                            setResult(EditTagNameActivity.NEW_TAG_NAME_RESULT_CODE, intent);
                                            finish();
                                            break;
                                        case BUTTON_NEGATIVE:
                                            intent.putExtra(GET_NEW_TAG_NAME_CODE, preTagName); // 不保存时沿用原名
                                            setResult(EditTagNameActivity.NEW_TAG_NAME_RESULT_CODE, intent);
                                            finish();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            })
                            .build();

                }
                saveTagNameDialog.show();
            }
        } else if (Flag == SAVE_VIEW_FLAG) {
            Intent intent = new Intent();
            intent.putExtra(GET_NEW_TAG_NAME_CODE, addNewName.getText().toString());
            setResult(EditTagNameActivity.NEW_TAG_NAME_RESULT_CODE, intent);
            finish();
        }

    }


    @Override
    protected void onBackButtonClicked(View view) {
        // The base activity's back button goes through the same comparison flow as the dialog.
        ToAddNewTagActivity(BACK_VIEW_FLAG);
    }

}
