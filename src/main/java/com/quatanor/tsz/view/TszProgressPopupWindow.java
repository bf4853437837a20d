/*
 * Full-screen, focusable popup with a dimmed background that hosts a TszProgress in its centre.
 * show puts the progress into its loading state with the given hint and attaches the popup to the
 * activity's decor view only if it is not already showing. dismiss resets the progress to hidden
 * before closing the window. The context must be an Activity.
 */
package com.quatanor.tsz.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.quatanor.tsz.R;

public class TszProgressPopupWindow extends PopupWindow {

    private Context context;
    private TszProgress progress;

    public TszProgressPopupWindow(Context context) {
        super(context, null, 0);

        this.context = context;

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The height is the display height in pixels rather than MATCH_PARENT; with clipping
        // disabled below, the window is not held to the screen bounds.
        setHeight(context.getResources().getDisplayMetrics().heightPixels);

        setAnimationStyle(0);
        setFocusable(true);

        // 不需要剪切屏幕边界，设置全屏
        setClippingEnabled(false);

        RelativeLayout layout = new RelativeLayout(context);
        // A clickable root consumes touches, so taps do not pass through to the activity
        // underneath.
        layout.setClickable(true);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(context.getResources().getColor(R.color.color_semi2_transparent));
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        // The root takes focus so that its key listener receives the back key.
        layout.requestFocus();
        layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //  返回键
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only the release of the back key is reported as handled; the press and all
                    // other keys return false.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                }
                return false;
            }
        });
        progress = new TszProgress(context);
        // White hint text so it stays readable on the dimmed background.
        progress.getHintView().setTextColor(context.getResources().getColor(R.color.color_white));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progress, params);
        setContentView(layout);
    }

    public void show(String hint) {
        progress.loading(hint);
        // Repeated calls while showing only replace the hint and restart the animation.
        if (!isShowing()) {
            // This cast throws ClassCastException if the popup was built with a non-Activity
            // context.
            showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void show(int id) {
        show(context.getString(id));
    }

    @Override
    public void dismiss() {
        progress.loadingSuccess();
        super.dismiss();
    }

}
