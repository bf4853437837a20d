/*
 * Edits a single line of text and returns it trimmed. checkIntent reads the title, initial
 * content, hint, maximum length and save label, and rejects intents without a title. onCreate
 * builds an EditText in code, sets it as the content view, and adds a save label to the
 * BaseActivity action bar. The save label starts disabled, and a text watcher enables it only
 * while the trimmed text is non-empty. Tapping it returns result code 200 with the trimmed text
 * under newContent, then finishes.
 */
package com.quatanor.tsz.application;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.util.TextWatcherImpl;

/**
 * 编辑单行文本的Activity。
 */
public class EditActivity extends BaseActivity {

    public static final String PARAM_TITLE_STRING = "title";
    public static final String PARAM_INIT_CONTENT_STRING = "initContent";
    public static final String PARAM_CONTENT_HINT_STRING = "contentHint";
    public static final String PARAM_CONTENT_MAX_LENGTH_INT = "contentMaxLength";
    public static final String PARAM_SAVE_BUTTON_TEXT = "saveButtonText";

    /**
     * Result extra key for the trimmed text, sent together with result code 200.
     */
    public static final String RESULT_NEW_CONTENT_STRING = "newContent";

    private String title;
    private String initContent;
    private String contentHint;
    /**
     * Read with a default of 0 when the extra is missing.
     */
    private int contentMaxLength;
    private String saveButtonText;

    private EditText editText;
    private TextView saveView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // title is never null or empty here when checkIntent accepted the intent.
        if(title != null){
            setTitle(title);
        }

        editText = new EditText(this);
        editText.setBackgroundResource(R.drawable.white_round_edit_text_shape);
        // Caps input at contentMaxLength characters; when the extra is absent the cap is 0 and the
        // filter admits no characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(contentMaxLength)});
        editText.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
        editText.setTextSize(18);
        editText.setSingleLine();
        editText.setHintTextColor(ContextCompat.getColor(this, R.color.color_light_grey));
        RelativeLayout.LayoutParams nickNameEditParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int marginSize = getResources().getDimensionPixelSize(R.dimen.margin_size);
        nickNameEditParams.leftMargin = marginSize;
        nickNameEditParams.rightMargin = marginSize;
        nickNameEditParams.topMargin = marginSize;
        editText.setPadding(marginSize, marginSize, marginSize, marginSize);
        editText.setLayoutParams(nickNameEditParams);
        editText.setText(initContent);
        // Places the cursor after the initial text, so typing continues it.
        editText.setSelection(editText.getText().length());
        if(contentHint != null){
            editText.setHint(contentHint);
        }
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(editText);
        // BaseActivity.setContentView wraps this layout under the action bar that receives the
        // save button below.
        setContentView(layout);

        saveView = new TextView(this);
        saveView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
        saveView.setTextSize(14);
        if(saveButtonText != null && !"".equals(saveButtonText)){
            saveView.setText(saveButtonText);
        }
        else{
            saveView.setText(R.string.save);
        }
        // The initial text is set before the watcher is attached, so the button stays disabled
        // until the user changes the text, even when the initial content is non-empty.
        saveView.setEnabled(false);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        saveView.setPadding(padding * 2, padding, padding * 2, padding);
        saveView.setOnClickListener(view -> {
            // The result code is 200, not RESULT_OK, so callers must compare against 200 to read
            // newContent.
            setResult(200, new Intent().putExtra(EditActivity.RESULT_NEW_CONTENT_STRING, editText.getText().toString().trim()));
            finish();
        });

        saveView.setBackgroundResource(R.drawable.save_button_selector);
        saveView.setClickable(true);
        saveView.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = padding * 2;
        // Right-aligned and vertically centred in the action bar, with a right margin of twice the
        // middle margin size.
        getBaseActionBar().addView(saveView, params);
        saveView.setEnabled(false);

        editText.addTextChangedListener(new TextWatcherImpl(){
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Trimmed text decides the state: "  " disables the button and " a " enables it.
                if(!"".equals(editText.getText().toString().trim())){
                    saveView.setEnabled(true);
                }
                else{
                    saveView.setEnabled(false);
                }
            }
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        title = intent.getStringExtra(PARAM_TITLE_STRING);
        initContent = intent.getStringExtra(PARAM_INIT_CONTENT_STRING);
        contentHint = intent.getStringExtra(PARAM_CONTENT_HINT_STRING);
        contentMaxLength = intent.getIntExtra(PARAM_CONTENT_MAX_LENGTH_INT, 0);
        saveButtonText = intent.getStringExtra(PARAM_SAVE_BUTTON_TEXT);
        // Only the title is required; every other extra may be missing, with null or 0 handled in
        // onCreate.
        return !(title == null || "".equals(title));
    }

}
