/*
 * Collects a new withdrawal password twice in two PassWordInputView fields and sends it, along
 * with the question id and validation code taken from the intent in checkIntent, to the server.
 * The confirm view is enabled only after both fields have reported complete input, and any later
 * edit disables it again. A click checks that the two entries match before sending. A success
 * reply whose data is "1" shows a toast and finishes the screen.
 */
package com.quatanor.tsz.my.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.util.PassWordInputView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WithdrawalPasswordActivity extends BaseActivity implements View.OnFocusChangeListener,PassWordInputView.OnInputSuccessListener,PassWordInputView.OnInputChangeTextListen {
	/**
	 * Request code passed to addRequest; onResponse does not check it because only this request is
	 * sent.
	 */
	public static final int SET_PASSWORD = 1;
	private PassWordInputView passWord;
	private PassWordInputView passWordAgin;
	private int size;
	private TextView withDrawalSecurityMakesure;
	private boolean isPassword;
	private boolean isPasswordAgin;
	private String validationCode;
	private int id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.setwithdrawalpassword);
		setContentView(R.layout.activity_withdrawalpassword);
		// One sixth of the width left after two margins, used as the height of each input; for
		// example a 1080 px screen with a 30 px margin gives (1080 - 60) / 6 = 170 px.
		size = (getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.margin_size)*2)/6;
		// size is computed before initView because initView applies it to both inputs.
		initData();
		initView();
		setListen();
		
	}

	private void initData() {
		isPassword = false;
		isPasswordAgin = false;
	}

	private void setListen() {
		withDrawalSecurityMakesure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Mismatched entries only show a toast; the request is sent only when both strings
				// are equal.
				if (!passWord.getPassword().toString().equals(passWordAgin.getPassword().toString())) {
					Toast.makeText(WithdrawalPasswordActivity.this, R.string.input_agin, Toast.LENGTH_SHORT).show();
				}else{
					getDataFromSever();
				}
			}
		});		
	}

	private   void initView() {
		passWord = (PassWordInputView) findViewById(R.id.password);
		passWord.setOnFocusChangeListener(this);
		passWord.setOnInputSuccessListener(this);
		passWord.setOnChangeTextListen(this);
		passWord.getLayoutParams().height = size;
		passWordAgin = (PassWordInputView) findViewById(R.id.password_agin);
		passWordAgin.setOnFocusChangeListener(this);
		passWordAgin.setOnInputSuccessListener(this);
		passWordAgin.setOnChangeTextListen(this);
		passWordAgin.getLayoutParams().height = size;
		withDrawalSecurityMakesure = (TextView) findViewById(R.id.withdrawalsecurity_makesure);
	}
	@Override
	public boolean checkIntent(Intent intent) {
		validationCode = intent.getStringExtra(SetWithDrawalProblemFragment.SECRITY_QUESTION_CODE);
		// The id falls back to 0 when the extra is absent, and the validation code becomes null.
		id = intent.getIntExtra(SetWithDrawalProblemFragment.SECURITY_QUESTION_ID, 0);
		return true;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			switch (v.getId()) {
			case R.id.password:
				// Focusing one input removes focus from the other, so only one receives typing at
				// a time.
				passWordAgin.removeFocus();
				break;
			case R.id.password_agin:
				passWord.removeFocus();
			default:
				break;
			}
		}
	}

	@Override
	public void onInputSuccess(PassWordInputView passWordInputView, String textString) {
		switch (passWordInputView.getId()) {
		case R.id.password:
			// Completing the first entry moves focus to the second.
			passWordAgin.addFocus();
			isPassword = true;
			// The flags are never reset to false on this screen, so after onTextChange disables
			// the button, completing either field again re-enables it.
			if (isPassword && isPasswordAgin) {
				withDrawalSecurityMakesure.setEnabled(true);
			}
			break;
			
		case R.id.password_agin:
			passWord.removeFocus();
			passWordAgin.removeFocus();
			isPasswordAgin = true;
			if (isPassword && isPasswordAgin) {
				withDrawalSecurityMakesure.setEnabled(true);
			}
		default:
			break;
		}
	}
	private void getDataFromSever(){
		if (TszApplication.getInstance().isLogin()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", TszApplication.getInstance().getLoginModel().id + "");
			map.put("verifyCode", TszApplication.getInstance().getLoginModel().verifyCode + "");
			map.put("id", id+"");
			map.put("validationCode", validationCode);
			// The second entry is sent; the click handler has already required it to equal the
			// first.
			map.put("newPwd", passWordAgin.getPassword().toString());
			addRequest(Url.SET_PASSWORD, map, SET_PASSWORD, this);
		}
	}

	@Override
	public void onResponse(JSONObject response, int requestCode) {
		boolean success = response.optBoolean("success");
		if (success) {
			String data = response.optString("data");
			// optString yields an empty string when data is missing; any value other than "1"
			// leaves the screen open with no message.
			if (data.equals("1")) {
				Toast.makeText(this, R.string.setting_success, Toast.LENGTH_SHORT).show();
				finish();
			}
			super.onResponse(response, requestCode);
		}
	}

	@Override
	public void onTextChange(PassWordInputView passWordInputView, String textString) {
		// Any edit disables confirmation until the next onInputSuccess.
		withDrawalSecurityMakesure.setEnabled(false);
		
	}
	
}
