/*
 * Custom view that collects a six-character password in one EditText and mirrors its length in six
 * TextView cells, each showing a dot when filled. A click on the content view calls addFocus,
 * which recolours the five underline views, enables and focuses the EditText and opens the soft
 * keyboard; removeFocus restores the normal styling and disables the EditText. Each text change
 * updates the stored password, notifies the success listener at six characters or the change
 * listener at five or fewer, and then redraws the cells.
 */
package com.quatanor.tsz.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;

/**
 * 密码输入控制器
 */
public class PassWordInputView extends FrameLayout implements
		android.view.View.OnClickListener, TextWatcher {

	/**
	 * 密码输入成功回调
	 */
	public interface OnInputSuccessListener {
		void onInputSuccess(PassWordInputView view, String password);
	}

	/**
	 * 密码输入框数字变化监听器
	 */
	public interface OnInputChangeTextListen {
		void onTextChange(PassWordInputView view, String password);
	}

	// // content page
	private View contentView;

	private TextView pwd1, pwd2, pwd3, pwd4, pwd5, pwd6;
	private View line1, line2, line3, line4, line5;

	private int onFocusColor; // 获得焦点的下画线颜色
	private int nomalColor; // 普通的下画线颜色

	private View.OnFocusChangeListener listener; // 焦点监听器
	private OnInputSuccessListener onInputSuccessListener; // 密码输入成功监听器
	private OnInputChangeTextListen onInputChangeTextListen; // 输入密码改变监听器

	private EditText edit_pwd; // 真正的编辑框，用于接受数据
	private Context context;

	/**
	 * Holds the EditText's text after each change; it is empty until the first edit.
	 */
	private String password; // 密码内容

	private InputMethodManager imm;

	public PassWordInputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public PassWordInputView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PassWordInputView(Context context) {
		this(context, null);
	}

	/**
	 * Inflates with a null parent and adds the result as a child, then looks up children by id.
	 * The layout must contain content_view, pwd_edit, pwd1 to pwd6 and line1 to line5, or the
	 * casts and setters below fail.
	 */
	@SuppressLint("InflateParams") private void init() {
		// content view
		addView(LayoutInflater.from(context).inflate(R.layout.password_input_view,
				null));
		contentView = findViewById(R.id.content_view);
		contentView.setOnClickListener(this);
		edit_pwd = (EditText) findViewById(R.id.pwd_edit);
		edit_pwd.addTextChangedListener(this);

		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		line3 = findViewById(R.id.line3);
		line4 = findViewById(R.id.line4);
		line5 = findViewById(R.id.line5);

		pwd1 = (TextView) findViewById(R.id.pwd1);
		pwd2 = (TextView) findViewById(R.id.pwd2);
		pwd3 = (TextView) findViewById(R.id.pwd3);
		pwd4 = (TextView) findViewById(R.id.pwd4);
		pwd5 = (TextView) findViewById(R.id.pwd5);
		pwd6 = (TextView) findViewById(R.id.pwd6);

		int r = 230;
		int g = 80;
		int b = 80;
		onFocusColor = Color.rgb(r, g, b);

		r = 217;
		g = 217;
		b = 217;
		nomalColor = Color.rgb(r, g, b);

		// Starts empty so getPassword never returns null before any input.
		password = "";

		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * 获得焦点
	 */
	public void addFocus() {
		if (listener != null) {
			listener.onFocusChange(this, true);
		}
		contentView
				.setBackgroundResource(R.drawable.password_input_onfcous_shape);
		line1.setBackgroundColor(onFocusColor);
		line2.setBackgroundColor(onFocusColor);
		line3.setBackgroundColor(onFocusColor);
		line4.setBackgroundColor(onFocusColor);
		line5.setBackgroundColor(onFocusColor);

		// The EditText is enabled before requestFocus because a disabled view does not take focus;
		// showSoftInput then targets the focused field.
		edit_pwd.setEnabled(true);
		edit_pwd.requestFocus();
		edit_pwd.hasFocus();
		// 弹出软件盘
		imm.showSoftInput(edit_pwd, 0);
	}

	/**
	 * 失去焦点
	 */
	public void removeFocus() {
		if (listener != null) {
			listener.onFocusChange(this, false);
		}
		contentView.setBackgroundResource(R.drawable.password_input_nomal_shape);

		// Disabling the EditText stops keystrokes from changing the password until addFocus runs
		// again.
		edit_pwd.setEnabled(false);
		edit_pwd.clearFocus();

		line1.setBackgroundColor(nomalColor);
		line2.setBackgroundColor(nomalColor);
		line3.setBackgroundColor(nomalColor);
		line4.setBackgroundColor(nomalColor);
		line5.setBackgroundColor(nomalColor);
	}

	/**
	 * Returns the last text seen by onTextChanged, which may be shorter than six characters.
	 */
	public String getPassword() {
		return password;
	}

	@Override
	public void onClick(View v) {
		// A click on the inner content view refocuses the input and reopens the keyboard.
		addFocus();
	}

	/**
	 * The listener is stored here rather than passed to View, so it fires only from addFocus and
	 * removeFocus, not on the framework's own focus changes.
	 */
	@Override
	public void setOnFocusChangeListener(
			View.OnFocusChangeListener l) {
		listener = l;
	}

	/**
	 * 密码输入成功监听器
	 */
	public void setOnInputSuccessListener(OnInputSuccessListener l) {
		onInputSuccessListener = l;
	}

	public void setOnChangeTextListen(OnInputChangeTextListen l) {
		onInputChangeTextListen = l;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs after each edit of edit_pwd, so password always matches its current text.
		password = s.toString();
		// At exactly six characters only the success listener is told, if it is set; at zero to
		// five only the change listener is. With no success listener, a six-character entry
		// notifies nobody.
		if (password.length() == 6 && onInputSuccessListener != null) {
			onInputSuccessListener.onInputSuccess(this, password);
		}else if(password.length() <=5 && onInputChangeTextListen != null){
			onInputChangeTextListen.onTextChange(this, password);
		}
		// The cases have no break, so length n fills pwdn down to pwd1; for example, length 3 sets
		// pwd3, pwd2 and pwd1.
		switch (password.length()) {
		case 6:
			pwd6.setText("●");
		case 5:
			pwd5.setText("●");
		case 4:
			pwd4.setText("●");
		case 3:
			pwd3.setText("●");
		case 2:
			pwd2.setText("●");
		case 1:
			pwd1.setText("●");
		}

		// Clears every cell above the current length, which matters after a deletion: going from 4
		// to 3 characters blanks pwd4, pwd5 and pwd6. Lengths above six match neither switch and
		// leave the cells unchanged.
		switch (password.length()) {
		case 0:
			pwd6.setText("");
			pwd5.setText("");
			pwd4.setText("");
			pwd3.setText("");
			pwd2.setText("");
			pwd1.setText("");
			break;
		case 1:
			pwd6.setText("");
			pwd5.setText("");
			pwd4.setText("");
			pwd3.setText("");
			pwd2.setText("");
			break;
		case 2:
			pwd6.setText("");
			pwd5.setText("");
			pwd4.setText("");
			pwd3.setText("");
			break;
		case 3:
			pwd6.setText("");
			pwd5.setText("");
			pwd4.setText("");
			break;
		case 4:
			pwd6.setText("");
			pwd5.setText("");
			break;
		case 5:
			pwd6.setText("");
			break;
		}
	}
}
