/*
 * A six-cell password box built on a hidden EditText; the typed text is shown as dots in six
 * TextViews and reported to listeners. Tapping the box calls addFocus, which colours the dividers,
 * enables the EditText and forces the soft keyboard open; removeFocus undoes this. onTextChanged
 * stores the text in password, calls the success listener at length 6 or the change listener at
 * lengths 0 to 5, and then fills and clears the cells. After the first layout, the height is reset
 * so that each cell is square.
 */
package com.quatanor.tsz.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;

/**
 * 密码输入框
 * 长度6. 添加输入完成自动响应的内容。
 * 可设置获取焦点时，未获取焦点时的显示样式
 */

public class PassWordInputView extends FrameLayout implements View.OnClickListener, TextWatcher {

    /**
     * Set through the overridden setOnFocusChangeListener and called only by addFocus and
     * removeFocus, not by real view focus changes.
     */
    private View.OnFocusChangeListener listener;
    private View contentView;
    /**
     * line1 to line5 are the five dividers between the six cells, coloured by the focus state.
     */
    private View line1;
    private View line2;
    private View line3;
    private View line4;
    private View line5;
    private int onFocusColor;
    private int nomalColor;
    private TextView pwd1;
    private TextView pwd2;
    private TextView pwd3;
    private TextView pwd4;
    private TextView pwd5;
    private TextView pwd6;
    /**
     * The EditText that actually receives keystrokes; its text is the only source of password.
     */
    private EditText edit_pwd;
    /**
     * Used only by addFocus; removeFocus always uses the fixed normal drawable.
     */
    private int contentBackgroundId;
    private InputMethodManager imm;
    private String password;
    private OnInputSuccessListener onInputSuccessListener;
    private Context context;
    private OnInputChangeTextListener onInputChangeTextListen;

    public PassWordInputView(Context context) {
        this(context,null);
    }

    public PassWordInputView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public PassWordInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        init();
    }

    @SuppressLint("InflateParams")
    private void init(){
        addView(LayoutInflater.from(context).inflate(R.layout.password_input_view,null));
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

        // Default colours; setOnFocusColor changes only what the next addFocus applies.
        onFocusColor = Color.rgb(230,80,80);
        nomalColor = Color.rgb(217,217,217);
        contentBackgroundId = R.drawable.password_input_onfcous_shape;
        password = "";
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // 初始化后，动态修改高度， 保证每个格子都是正方形
        post(() -> {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if(layoutParams!=null){
                // For example, width 620 with 10 px side padding and 8 px top and bottom padding
                // gives 600/6 + 16 = 116 px, so each cell is 100 px square.
                layoutParams.height = (getWidth() - getPaddingLeft() - getPaddingRight())/6+getPaddingBottom()+getPaddingTop();
                layoutParams.width = getWidth();
                setLayoutParams(layoutParams);
            }
        });
    }

    /*********************对外接口***********************/

    /**
     * 添加焦点和打开键盘
     */
    public void addFocus(){
        // The listener is told before the views change, and it is told even if the box already has
        // focus.
        if(listener!=null){
            listener.onFocusChange(this,true);
        }
        contentView.setBackgroundResource(contentBackgroundId);
        line1.setBackgroundColor(onFocusColor);
        line2.setBackgroundColor(onFocusColor);
        line3.setBackgroundColor(onFocusColor);
        line4.setBackgroundColor(onFocusColor);
        line5.setBackgroundColor(onFocusColor);
        edit_pwd.setEnabled(true);
        edit_pwd.requestFocus();
        // SHOW_FORCED opens the keyboard even though the focus came from a click on contentView
        // and not from a touch on the EditText.
        imm.showSoftInput(edit_pwd, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 设置获取焦点时的线条颜色
     * @param onFocusColor 颜色
     */
    public void setOnFocusColor(int onFocusColor) {
        // Takes effect only on the next addFocus; dividers that are already coloured keep their
        // colour.
        this.onFocusColor = onFocusColor;
    }

    /**
     * 设置获取焦点时的本控件背景
     * @param resId 资源id
     */
    public void setContentViewBackgroundResource(int resId){
        this.contentBackgroundId = resId;
    }

    /**
     * 清除文字
     */
    public void clean(){
        // Clearing the text fires onTextChanged, which blanks every cell and sends empty text to
        // the change listener.
        edit_pwd.setText("");
    }

    /**
     * 取消焦点
     */
    public void removeFocus(){
        if(listener!=null){
            listener.onFocusChange(this,false);
        }
        contentView.setBackgroundResource(R.drawable.password_input_nomal_shape);
        // Disabling the EditText blocks typing while the box is unfocused, so the text changes
        // only after addFocus.
        edit_pwd.setEnabled(false);
        edit_pwd.clearFocus();
        line1.setBackgroundColor(nomalColor);
        line2.setBackgroundColor(nomalColor);
        line3.setBackgroundColor(nomalColor);
        line4.setBackgroundColor(nomalColor);
        line5.setBackgroundColor(nomalColor);
    }

    public String getPassword() {
        return password;
    }

    /****************************接口*****************************/

    @Override
    public void onClick(View v) {
        addFocus();
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        // Because this overrides View's method, the listener is never registered with the View, so
        // real focus changes do not reach it.
        this.listener = l;
    }

    /**
     * 设置密码输入完成的监听
     */
    public void setOnInputSuccessListener(OnInputSuccessListener listener){
        onInputSuccessListener = listener;
    }

    /**
     * 设置改变文字内容的监听。
     */
    public void setOnChangeTextListener(OnInputChangeTextListener onInputChangeTextListen){
        this.onInputChangeTextListen=onInputChangeTextListen;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        password = s.toString();
        // Length 6 calls only the success listener, lengths 0 to 5 call only the change listener,
        // and a longer text calls neither.
        if(password.length()==6){
            if(onInputSuccessListener!=null){
                onInputSuccessListener.onInputSuccess(this,password);
            }
        }else if(password.length()<=5){
            if(onInputChangeTextListen!=null){
                onInputChangeTextListen.onTextChange(this,password);
            }
        }

        // The cases fall through, so length n fills cells n down to 1; for example "abc" sets
        // pwd3, pwd2 and pwd1.
        switch (password.length()){
            case 6 : pwd6.setText("●");
            case 5 : pwd5.setText("●");
            case 4 : pwd4.setText("●");
            case 3 : pwd3.setText("●");
            case 2 : pwd2.setText("●");
            case 1 : pwd1.setText("●");
        }
        // This switch falls through the other way, blanking cells n+1 to 6; for example length 3
        // clears pwd4 to pwd6. Length 6 or more matches no case here.
        switch (password.length()){
            case 0 : pwd1.setText("");
            case 1 : pwd2.setText("");
            case 2 : pwd3.setText("");
            case 3 : pwd4.setText("");
            case 4 : pwd5.setText("");
            case 5 : pwd6.setText("");
        }
    }

    public interface OnInputSuccessListener{
        void onInputSuccess(PassWordInputView input, String password);
    }

    public interface OnInputChangeTextListener{
        void onTextChange(PassWordInputView input, String text);
    }

}
