/*
 * A ViewPager that moves forward one page at a set interval, driven by a main-thread Handler
 * message with what code 200. startScroll queues the first tick, and the handler queues the next
 * one while autoScrolling is set. A touch restarts the countdown, and detaching from the window
 * stops it.
 */
package com.quatanor.tsz.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自动滚动的viewPager
 */

public class AutoScrollViewPager extends ViewPager {
    private long time;
    private Handler autoScrollHandler;
    private boolean autoScrolling;

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoScrollViewPager(Context context) {
        super(context);
        init();
    }

    private void init(){
        autoScrollHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                AutoScrollViewPager.this.setCurrentItem(getCurrentItem()+1);
                if(autoScrolling){
                    // The next tick is queued only while autoScrolling is true, so stopScroll ends
                    // the loop even if a tick is already running.
                    sendEmptyMessageDelayed(200,time);
                }
            }
        };
        setAnimationCacheEnabled(true);
    }

    public void startScroll(long millis){
        this.time=millis;
        autoScrolling = true;
        // Pending ticks are removed first, so a repeated startScroll leaves only one tick queued.
        autoScrollHandler.removeMessages(200);
        autoScrollHandler.sendEmptyMessageDelayed(200,millis);
    }

    public void stopScroll(){
        autoScrolling=false;
        autoScrollHandler.removeMessages(200);
    }

    public boolean isAutoScrolling() {
        return autoScrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any touch pushes the next tick a full interval away, so the page does not change under
        // the user's finger.
        autoScrollHandler.removeMessages(200);
        if(autoScrolling){
            autoScrollHandler.sendEmptyMessageDelayed(200, time);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop so no tick stays queued after the view leaves the window.
        stopScroll();
    }
}
