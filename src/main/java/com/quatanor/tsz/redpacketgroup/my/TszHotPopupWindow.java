/*
 * A full-screen transparent popup that places a menu panel just above a target view, grows it
 * upward into view, and reports which of three entries was tapped. Taps on the backdrop outside
 * the panel, or on any entry, go through the overridden dismiss, which plays a shrink-and-fade
 * animation and only closes the window when that animation ends. Callers register the listener
 * with the chainable setter and then call show with the two unread counts that drive the badge
 * dots.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.quatanor.tsz.R;

import extra.view.animation.AnimationListener;

public class TszHotPopupWindow extends PopupWindow {
    private Context context;
    private View contentLayout;
    private OnClickListener listener;

    public TszHotPopupWindow(Context context) {
        super(context, null, 0);
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_tsz_hot, null);
        setContentView(contentView);
        //点击屏幕取消关闭
        contentView.setOnClickListener(v -> dismiss());

        contentLayout = contentView.findViewById(R.id.content_layout);

        // Turning clipping off and using MATCH_PARENT in both directions lets the window cover the
        // whole screen, so a tap anywhere outside the panel reaches the content view's dismiss
        // handler.
        setClippingEnabled(false);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0));

        // Each entry closes the popup before notifying; with no listener set, the tap only closes
        // it.
        contentView.findViewById(R.id.my_tsz_hot).setOnClickListener(view -> {
            dismiss();
            if (listener != null) {
                listener.onClick(Button.BUTTON_MY_TSZ_HOT);
            }
        });

        contentView.findViewById(R.id.my_sale_order).setOnClickListener(view -> {
            dismiss();
            if (listener != null) {
                listener.onClick(Button.BUTTON_SALE_ORDER);
            }
        });

        contentView.findViewById(R.id.user_review).setOnClickListener(view -> {
            dismiss();
            if (listener != null) {
                listener.onClick(Button.BUTTON_USER_REVIEW);
            }
        });
    }

    /**
     * The window is full-screen at 0,0, so the margins are measured from the screen edges. The
     * panel's bottom sits the target's height plus a small margin above the bottom, and it is
     * inset by margin_size on each side of the target. For example, a target at x=0 and 1080 wide
     * with a 16px margin gives leftMargin 16 and width 1048. The cast requires the panel's parent
     * to be a RelativeLayout.
     */
    public void show(View targetView, int newReviewNumber, int newOrderNumber) {
        int[] locations = new int[2];
        targetView.getLocationOnScreen(locations);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        layoutParams.bottomMargin = targetView.getHeight() + context.getResources().getDimensionPixelSize(R.dimen.margin_small_size);
        layoutParams.leftMargin = locations[0] + context.getResources().getDimensionPixelSize(R.dimen.margin_size);
        layoutParams.width = targetView.getWidth() - context.getResources().getDimensionPixelSize(R.dimen.margin_size) * 2;
        contentLayout.setLayoutParams(layoutParams);

        // The panel stays hidden while the window appears and is shown only after the entry
        // animation is attached, so it is not drawn at full size first.
        contentLayout.setVisibility(View.INVISIBLE);

        showAtLocation(targetView, Gravity.NO_GRAVITY, 0, 0);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(150);
        animationSet.setInterpolator(new AccelerateInterpolator());
        animationSet.addAnimation(new AlphaAnimation(0, 1));
        // Y scales from 0 to 1 around the horizontal centre and the bottom edge, so over 150 ms
        // the panel grows upward from its base while fading in.
        animationSet.addAnimation(new ScaleAnimation(1, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 1));
        contentLayout.startAnimation(animationSet);

        contentLayout.setVisibility(View.VISIBLE);

        // Any non-zero count, negative ones included, shows the dot.
        if (newReviewNumber != 0) {
            contentLayout.findViewById(R.id.new_user_review_dot).setVisibility(View.VISIBLE);
        } else {
            contentLayout.findViewById(R.id.new_user_review_dot).setVisibility(View.GONE);
        }

        if (newOrderNumber != 0) {
            contentLayout.findViewById(R.id.new_sale_order_dot).setVisibility(View.VISIBLE);
        } else {
            contentLayout.findViewById(R.id.new_sale_order_dot).setVisibility(View.GONE);
        }
    }

    /**
     * The window stays showing for the 150 ms exit animation, and the real PopupWindow dismiss
     * runs only from onAnimationEnd.
     */
    @Override
    public void dismiss() {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(150);
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.addAnimation(new AlphaAnimation(1, 0));
        animationSet.addAnimation(new ScaleAnimation(1, 1, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 1));
        animationSet.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                TszHotPopupWindow.super.dismiss();
            }
        });
        contentLayout.startAnimation(animationSet);
    }

    public TszHotPopupWindow setOnClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnClickListener {
        void onClick(Button button);
    }

    public enum Button {
        BUTTON_MY_TSZ_HOT,
        BUTTON_SALE_ORDER,
        BUTTON_USER_REVIEW
    }
}
