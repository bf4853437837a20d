/*
 * Lets the user edit their nickname and hands the cleaned value back to the caller. checkIntent
 * reads the current nickname from the launching intent and rejects the intent when the extra is
 * missing. initView builds the text field in code, prefilled with that value, and adds a save
 * button to the base action bar. On save, whitespace runs are collapsed to single spaces and the
 * ends trimmed; an empty result is refused with a toast. Otherwise the name is returned under
 * RESULT_NICK_NAME_STRING with result code 200 and the page closes through the back-button
 * handler.
 */
package com.quatanor.tsz.my;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;

/**
 * 昵称修改页面
 */
public class NickNameEditActivity extends BaseActivity {
    /**
     * Intent extra key the caller must set with the current nickname; without it checkIntent
     * returns false.
     */
    public static final String PARAMN_NICK_NAME_STRING = "nickName";
    /**
     * Result extra key holding the cleaned nickname.
     */
    public static final String RESULT_NICK_NAME_STRING = "resultNickName";

    private String nickName;
    private EditText nickNameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.nike);

        initView();
    }

    private void initView() {
        nickNameEdit = new EditText(this);
        nickNameEdit.setBackgroundResource(R.drawable.white_round_edit_text_shape);
        // Caps the field at 20 characters for typing and pasting; the filter also applies to
        // setText, so a longer starting name is cut to 20.
        nickNameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        nickNameEdit.setTextColor(getResources().getColor(R.color.color_dark_grey));
        nickNameEdit.setTextSize(18);
        // Single-line mode keeps newlines out of the name.
        nickNameEdit.setSingleLine();
        nickNameEdit.setHintTextColor(getResources().getColor(R.color.color_light_grey));
        RelativeLayout.LayoutParams nickNameEditParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int marginSize = getResources().getDimensionPixelSize(R.dimen.margin_size);
        nickNameEditParams.leftMargin = marginSize;
        nickNameEditParams.rightMargin = marginSize;
        nickNameEditParams.topMargin = marginSize;
        nickNameEdit.setPadding(marginSize, marginSize, marginSize, marginSize);
        nickNameEdit.setLayoutParams(nickNameEditParams);
        nickNameEdit.setText(nickName);
        // Puts the cursor at the end of the prefilled name.
        nickNameEdit.setSelection(nickNameEdit.getText().length());
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(nickNameEdit);
        setContentView(layout);

        TextView saveView = new TextView(this);
        saveView.setTextColor(getResources().getColor(R.color.color_white));
        saveView.setTextSize(14f);
        saveView.setText(R.string.save);
        saveView.setBackgroundResource(R.drawable.lollipop_button_selector);
        saveView.setClickable(true);
        saveView.setGravity(Gravity.CENTER_VERTICAL);
        saveView.setOnClickListener(view -> {
            // Any whitespace run becomes one space before trimming, e.g. "  Tom \t  Lee  " becomes
            // "Tom Lee".
            String nickName = nickNameEdit.getText().toString().replaceAll("\\s+", " ").trim();
            // Input made only of spaces is empty after trimming and is refused too.
            if ("".equals(nickName)) {
                Toast.makeText(this, R.string.nick_name_not_null, Toast.LENGTH_SHORT).show();
            } else {
                // Result code is 200, not RESULT_OK, so the caller has to check for 200.
                setResult(200, new Intent().putExtra(RESULT_NICK_NAME_STRING, nickName));
                onBackButtonClicked(null);
            }
        });
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
        saveView.setPadding(padding, padding, padding, padding);
        // Save button spans the action bar's height and sits at its right edge.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        getBaseActionBar().addView(saveView, params);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        nickName = intent.getStringExtra(PARAMN_NICK_NAME_STRING);
        return nickName != null;
    }
}
