/*
 * Declares an XListView subclass for the personal page. It takes a touch away from its rows only
 * once the touch scrolls the list, as any list does. At construction it works out tabViewY as the
 * status-bar height plus the action-bar height. Setters store a tab view and a parent ScrollView
 * that callers provide.
 */
package com.quatanor.tsz.personal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;

import extra.view.xlistview.XListView;

public class PersonalXListView extends XListView {
    private ViewGroup tabView;
    private int tabViewY;   //状态栏与标题栏的总高度
    private ScrollView parentScrollView;

    public PersonalXListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PersonalXListView(Context context) {
        super(context);
        init();
    }

    public PersonalXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Computed from the application instance rather than the view's own context, the same way
        // in all three constructors.
        tabViewY = TszApplication.getInstance().getStatusBarHeight()
                + TszApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.actionbar_height);
    }

    public void setTabView(ViewGroup view) {
        tabView = view;
    }

    public void setParentScrollView(ScrollView scrollView) {
        parentScrollView = scrollView;
    }

    //拦截滑动的触摸事件,由列表自身处理
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A tap still reaches the row under it, so the row's click listener runs; a drag is taken
        // by the list, which scrolls.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        return super.dispatchTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        return super.onTouchEvent(ev);
    }
}
