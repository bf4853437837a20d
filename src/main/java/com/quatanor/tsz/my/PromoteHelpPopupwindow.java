/*
 * Full-screen help popup that shows given text with a close button and a call button. dismiss is
 * overridden to fade out the help layout, and the real PopupWindow dismiss runs only when that
 * fade ends, so the close button and any other dismiss call both go through the fade. show
 * replaces the text each time, but only a fresh show resets the scroll, starts the fade-in and
 * displays the window. call reads a phone number from local data and tries a direct call, then the
 * dialer.
 */
package com.quatanor.tsz.my;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.TszLocalDataPrivider;

/**
 * 推广帮助
 */
public class PromoteHelpPopupwindow extends PopupWindow {
    private Context context;
    private View contentView;
    private View closeView;
    private View scrollView;
    private TextView textView;
    private RelativeLayout helpLayout;
    private Animation showAnimation;
    private Animation hideAnimation;


    public PromoteHelpPopupwindow(Context context) {
        super(context, null, 0);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Style 0 disables the window's built-in animation so only the fades on helpLayout play.
        setAnimationStyle(0);
        setClippingEnabled(false);
        setFocusable(true);

        contentView = LayoutInflater.from(context).inflate(R.layout.pos_help_popupwindow, null);
        setContentView(contentView);

        closeView = contentView.findViewById(R.id.close);
        closeView.setOnClickListener(v -> dismiss());
        contentView.findViewById(R.id.call).setOnClickListener(v -> call());

        scrollView = contentView.findViewById(R.id.scroll_view);
        textView = (TextView) contentView.findViewById(R.id.content);
        helpLayout = (RelativeLayout) contentView.findViewById(R.id.help_layout);

        // Both fades are built once; the hide listener is attached here and reused on every
        // dismiss.
        showAnimation = new AlphaAnimation(0, 1);
        showAnimation.setDuration(200);
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        hideAnimation = new AlphaAnimation(1, 0);
        hideAnimation.setDuration(200);
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The qualified super call skips the override below, which would only restart the
                // fade and never close the window.
                PromoteHelpPopupwindow.super.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public void dismiss() {
        // The window stays up until the fade ends; a second call restarts the fade.
        helpLayout.startAnimation(hideAnimation);
    }

    /**
     * 拨打电话
     */
    private void call() {
        String number = "";
        try {
            // ACTION_CALL dials directly and needs the phone-call permission. On any failure,
            // including a missing entry, the dialer is opened with whatever number is known.
            number = TszLocalDataPrivider.getInstance().getGeneralContent(1002).label;
            context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
        } catch (Exception ex) {
            try {
                context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 显示
     *
     * @param content 说明
     */
    public void show(String content) {
        // Text is replaced even when the popup is already showing.
        textView.setText(content);

        if (!isShowing()) {
            // Scroll resets only on a fresh show, so updating visible text keeps the reader's
            // position.
            scrollView.scrollTo(0, 0);
            helpLayout.startAnimation(showAnimation);
            showAtLocation(contentView.getRootView(), Gravity.NO_GRAVITY, 0, 0);
        }
    }
}
