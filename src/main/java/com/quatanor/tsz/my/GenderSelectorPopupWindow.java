/*
 * Full-screen popup that asks the user to pick a gender and reports the choice through a listener.
 * The constructor builds the window, wires the back key and the taps, and creates four fixed
 * animations once. show() fades in a dim background and scales the content up from its centre. Any
 * tap or a back press runs the hide animations. The popup window is dismissed only when the
 * content's hide animation ends, so visible teardown always goes through dismiss() first.
 */
package com.quatanor.tsz.my;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;

public class GenderSelectorPopupWindow implements View.OnClickListener {
    private OnSelectedListener listener;
    private Context context;

    /**
     * Package-private. The context must be an Activity, because show() casts it to reach the decor
     * view.
     */
    GenderSelectorPopupWindow(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context, null, 0);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The height is the full display height rather than MATCH_PARENT, so the background covers
        // the whole screen.
        popupWindow.setHeight(context.getResources().getDisplayMetrics().heightPixels);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(0);
        // Disabling clipping lets the window extend past the screen bounds, for example under
        // system bars.
        popupWindow.setClippingEnabled(false);
        View view = LayoutInflater.from(context).inflate(R.layout.gender_selector, null);
        popupWindow.setContentView(view);
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        // Back is consumed on key-up only, so a single press starts one hide animation instead of
        // two.
        view.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
                return true;
            }
            return false;
        });
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            popupWindow.setHeight(context.getResources().getDisplayMetrics().heightPixels);
        }
        bgView = view.findViewById(R.id.bg);
        bgView.setOnClickListener(this);
        contentView = view.findViewById(R.id.content_view);
        view.findViewById(R.id.male).setOnClickListener(this);
        view.findViewById(R.id.famale).setOnClickListener(this);

        bgShowAnimation = new AlphaAnimation(0, 1);
        bgShowAnimation.setDuration(200);
        bgShowAnimation.setInterpolator(new AccelerateInterpolator());

        bgHideAnimation = new AlphaAnimation(1, 0);
        bgHideAnimation.setDuration(200);
        bgHideAnimation.setInterpolator(new AccelerateInterpolator());

        contentShowAnimation = new AnimationSet(true);
        contentShowAnimation.setDuration(200);
        contentShowAnimation.setInterpolator(new AccelerateInterpolator());
        // Scales from 0 to 1 around the view's own centre (pivot 0.5, 0.5 relative to self) while
        // alpha rises from 0.5 to 1. The enclosing set's 200 ms duration applies to both.
        contentShowAnimation.addAnimation(new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        contentShowAnimation.addAnimation(new AlphaAnimation(0.5f, 1));

        contentHideAnimation = new AnimationSet(true);
        contentHideAnimation.setDuration(200);
        contentHideAnimation.setInterpolator(new AccelerateInterpolator());
        contentHideAnimation.addAnimation(new ScaleAnimation(1.0f, 0, 1.0f, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        contentHideAnimation.addAnimation(new AlphaAnimation(1, 0.5f));
        contentHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Both views are hidden first so they don't reappear at full size once the
                // animation clears.
                bgView.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
                // The dismissal is posted instead of run inline, so the window isn't torn down
                // from inside the animation callback.
                new Handler().post(() -> popupWindow.dismiss());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Only starts the hide animations. The popup itself closes later, in contentHideAnimation's
     * end callback.
     */
    private void dismiss() {
        bgView.startAnimation(bgHideAnimation);
        contentView.startAnimation(contentHideAnimation);
    }

    PopupWindow popupWindow;
    View contentView;
    View bgView;

    private AnimationSet contentShowAnimation;
    private AnimationSet contentHideAnimation;
    private Animation bgShowAnimation;


    private Animation bgHideAnimation;

    /**
     * The isShowing guard stops a second call from re-showing the window or restarting the entry
     * animations.
     */
    public void show() {
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
            bgView.startAnimation(bgShowAnimation);
            bgView.setVisibility(View.VISIBLE);
            contentView.startAnimation(contentShowAnimation);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Male and female notify the listener with their type. A background tap matches neither case
     * and just falls through to dismiss() without a callback.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.male:
                if (listener != null) {
                    listener.onSelected(OnSelectedListener.TYPE_MALE);
                }
                break;
            case R.id.famale:
                if (listener != null) {
                    listener.onSelected(OnSelectedListener.TYPE_FAMALE);
                }
                break;
        }
        dismiss();
    }


    /**
     * Values passed to onSelected: 0 for female, 1 for male.
     */
    public interface OnSelectedListener {
        int TYPE_FAMALE = 0;
        int TYPE_MALE = 1;

        void onSelected(int sex);
    }

}
