/*
 * Wraps each subclass's content view inside a shared outer layout that adds an action bar with a
 * title and a back button. onCreate inflates the outer layout once and caches its children. Every
 * setContentView overload funnels into the (View, LayoutParams) version, which installs the outer
 * layout and replaces the children of the content container. Title changes are mirrored into the
 * action bar. The back key, while the activity is resumed, goes to the same handler as the back
 * button. Subclasses must call super.onCreate before setContentView or setTitle, because those use
 * fields that onCreate sets.
 */
package com.quatanor.tsz.application;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;

/**
 * 该类在原有的 RootActivity 的基础上，封装了 OUTER 布局，新增了 ActionBar。
 */
public abstract class BaseActivity extends RootActivity {

    private RelativeLayout baseLayout;
    private RelativeLayout actionBar;
    private TextView titleView;
    private ImageView backButton;
    /**
     * Container inside baseLayout that holds the subclass's own view; it is emptied on every
     * setContentView call.
     */
    private FrameLayout contentViewParentLayout;

    /**
     * Created in onCreate; setContentView(int) uses it, so it cannot be called before
     * super.onCreate.
     */
    private LayoutInflater inflater;

    /**
     * True only between onResume and onPause; onKeyUp checks it before taking over the back key.
     */
    private boolean isForeground;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = LayoutInflater.from(this);
        // Inflated without a parent, so the outer layout stays detached until a setContentView
        // overload attaches it.
        baseLayout = (RelativeLayout) inflater.inflate(R.layout.activity_base, null);
        contentViewParentLayout = (FrameLayout) baseLayout.findViewById(R.id.contentview_parent_layout);
        backButton = (ImageView) baseLayout.findViewById(R.id.back);
        backButton.setOnClickListener(v -> onBackButtonClicked(v));

        titleView = (TextView) baseLayout.findViewById(R.id.title);
        actionBar = (RelativeLayout) baseLayout.findViewById(R.id.action_bar);

        // The back button is shown by default; subclasses can hide it with
        // setBackButtonEnabled(false).
        setBackButtonEnabled(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    public void setContentView(View view) {
        // Passing null params makes the three-argument overload add the view with addView(view),
        // so the view's own or default layout params apply.
        setContentView(view, null);
    }
    // 直接使用 R.layout.xxx 的形式。
    @Override
    public void setContentView(int layoutResID) {
        // Inflated with a null parent, so the root layout_* attributes of the resource are not
        // applied and the container's defaults are used.
        setContentView(inflater.inflate(layoutResID, null), null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // The outer layout becomes the window content each time, and removeAllViews below means a
        // second call replaces the previous content instead of stacking on it.
        super.setContentView(baseLayout);
        contentViewParentLayout.removeAllViews();
        if (params != null) {
            contentViewParentLayout.addView(view, params);
        } else {
            contentViewParentLayout.addView(view);
        }
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            setupStatusBarColorView();
        }
    }

    /**
     * 颜色不一致的问题，通过伪造一个状态栏即可。
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupStatusBarColorView() {

        // This plain view is added to the window content frame after the outer layout, with status
        // bar height and full width, so it paints the area behind the status bar in the main
        // colour.
        View statusBarColorView = new View(this);
        statusBarColorView.setBackgroundResource(R.color.color_main);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TszApplication.getInstance().getStatusBarHeight());
        ((ViewGroup) findViewById(android.R.id.content)).addView(statusBarColorView, params);
    }

    /**
     * 返回按钮点击事件处理。
     * 若需自己处理，override Activity 中相关方法即可。
     * @param view
     */
    protected void onBackButtonClicked(View view){
        // The default just finishes the activity; both the back button and the back key end up
        // here.
        finish();
    }

    @Override
    public void setTitle(CharSequence title) {
        // super.setTitle keeps the window title, and titleView shows the same text in the custom
        // action bar.
        super.setTitle(title);
        titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        titleView.setText(titleId);
    }

    /**
     * 设置返回按钮是否可见
     * @param enable true 可见；false 不可见。
     */
    public void setBackButtonEnabled(boolean enable){
        if (enable) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * 前台时按返回键交给 onBackButtonClicked 处理。
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key is consumed (true) only when it is the back key and the activity is resumed;
        // every other case keeps the platform behaviour.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isForeground) {
            onBackButtonClicked(null);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Lets subclasses place extra views in the action bar, such as a save button.
     */
    public RelativeLayout getBaseActionBar(){
        return actionBar;
    }
}
