/*
 * A ScrollView that reports vertical finger drags to an OnPullListener before normal scrolling
 * handles the event. dispatchTouchEvent remembers the last raw Y; each move of more than 5 px is
 * reported as the offset divided by 1.8. Every action other than down or move calls
 * onTouchEventUp.
 */
package com.quatanor.tsz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 支持拉动的scrollView
 */

public class PullScrollView extends ScrollView {

    private float lastY;
    private OnPullListener listener;
    /**
     * A damping divisor: a 90 px finger move is reported as 50.
     */
    private static final float OFFSET_RADIO = 1.8f;

    public PullScrollView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    public PullScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullScrollView(Context context) {
        this(context, null, 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_MOVE:
                float offsetY = event.getRawY()-lastY;
                // Moves of 5 px or less are not reported, but lastY still advances, so small moves
                // do not add up into a later report.
                if(listener!=null && Math.abs(offsetY)>5){
                    listener.onPull(offsetY/OFFSET_RADIO);
                }
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_DOWN:
                lastY = event.getRawY();
                break;
            // Catches up, cancel and other actions, including multi-touch pointer actions whose
            // action value also carries a pointer index, so these too end in onTouchEventUp.
            default:
                if(listener!=null){
                    listener.onTouchEventUp();
                }
                break;
        }
        // The event is always passed on, so the listener sees every event but cannot consume it,
        // and scrolling still works.
        return super.dispatchTouchEvent(event);
    }

    /**
     * 接口
     */
    public interface OnPullListener{

        /**
         * 偏移量
         * @param offsetY y轴方向偏移了多少。
         */
        void onPull(float offsetY);

        /**
         * 可以跳回去了
         */
        void onTouchEventUp();
    }

    /**
     * 设置拉动监听
     */
    public void setOnPullListener(OnPullListener listener){
        this.listener = listener;
    }

}
