/*
 * Lets the user edit a one-field signature of up to 30 characters, pre-filled from the intent, and
 * returns it through the action bar's save button. The whole screen is built in code rather than
 * from a layout.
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

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;

public class SignEditActivity extends BaseActivity {
	public static final String RESULT_SIGN_STRING = "resultSign";
	public static final String PARAMN_SIGN_STRING = "sign";

	private EditText signEdit;
	
	private String sign;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.signature2);
		initView();
	}
	
	private void initView(){
		signEdit = new EditText(this);
		signEdit.setBackgroundResource(R.drawable.white_round_edit_text_shape);
		signEdit.setMinLines(2);
		signEdit.setMaxLines(2);
		signEdit.setTextColor(getResources().getColor(R.color.color_dark_grey));
		signEdit.setTextSize(18);
		signEdit.setHintTextColor(getResources().getColor(R.color.color_light_grey));
		signEdit.setGravity(Gravity.TOP | Gravity.LEFT);

		// The filter also applies to setText below, so a pre-filled signature longer than 30
		// characters is cut to 30.
		InputFilter[] filters = { new InputFilter.LengthFilter(30) };
		signEdit.setFilters(filters);

		RelativeLayout.LayoutParams signEditParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.margin_size);
		signEditParams.leftMargin = horizontalMargin;
		signEditParams.rightMargin = horizontalMargin;
		signEditParams.topMargin = horizontalMargin;
		signEdit.setPadding(horizontalMargin, horizontalMargin, horizontalMargin, horizontalMargin);
		signEdit.setLayoutParams(signEditParams);

		signEdit.setText(sign);
		// Puts the cursor after the last character so typing appends to the existing signature.
		signEdit.setSelection(signEdit.getText().length());
		
		RelativeLayout layout = new RelativeLayout(this);
		layout.addView(signEdit);
		setContentView(layout);
		
		TextView saveView = new TextView(this);
		saveView.setTextColor(getResources().getColor(R.color.color_white));
		saveView.setTextSize(14);
		saveView.setText(R.string.save);
		saveView.setBackgroundResource(R.drawable.lollipop_button_selector);
		saveView.setClickable(true);
		saveView.setGravity(Gravity.CENTER_VERTICAL);
		saveView.setOnClickListener(v -> {
			// The result code is the literal 200, not RESULT_OK, so the caller must check for 200.
			// The edited text travels under RESULT_SIGN_STRING.
			setResult(200, new Intent().putExtra(RESULT_SIGN_STRING, signEdit.getText().toString()));
			onBackButtonClicked(null);
		});
		int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
		saveView.setPadding(padding, padding, padding, padding);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// The save label sits on the right of the base action bar, vertically centred.
		getBaseActionBar().addView(saveView, params);
	}
	
	@Override
	public boolean checkIntent(Intent intent) {
		// Reports false when the sign extra is absent. An empty string still counts as present.
		sign = intent.getStringExtra(PARAMN_SIGN_STRING);
        if(sign != null) {
            return true;
        }else{
            return false;
        }
	}
}
