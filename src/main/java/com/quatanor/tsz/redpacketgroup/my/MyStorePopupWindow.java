/*
 * Shows a full-screen, transparent popup whose inner panel is placed above an anchor view and
 * offers four menu entries. Tapping an entry closes the popup and reports which entry was chosen
 * through OnClickListener, and tapping the backdrop just closes it. Both opening and closing are
 * animated on the panel only: dismiss is overridden so the window is removed when the closing
 * animation ends, not at once. Callers construct it, optionally chain setOnClickListener, then
 * call show(anchor).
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

public class MyStorePopupWindow extends PopupWindow {
    private View contentLayout;
    private OnClickListener listener;
    private Context context;

    public enum Button {
        BUTTON_MY_STORE, BUTTON_WAITER, BUTTON_CERTIFICATION, BUTTON_LOTTERY_RED
    }

    public interface OnClickListener {
        void onClick(Button button);
    }

    /**
     * When isGroupMaster is false, the waiter entry and its divider line are removed from the
     * layout.
     */
    MyStorePopupWindow(Context context, boolean isGroupMaster) {
        super(context, null, 0);

        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_my_store, null);
        setContentView(view);
        // The root view fills the screen, so a tap on the backdrop outside the panel dismisses the
        // popup.
        view.setOnClickListener(v -> dismiss());

        contentLayout = view.findViewById(R.id.content_layout);

        // Disabling clipping and using MATCH_PARENT in both directions lets the popup cover the
        // whole screen. The panel's own layout margins then do the positioning.
        setClippingEnabled(false);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // A fully transparent background, so only the panel is visible.
        setBackgroundDrawable(new ColorDrawable(0));

        view.findViewById(R.id.my_store).setOnClickListener(v -> {
            // The popup is dismissed before the listener is notified. Because dismiss is animated,
            // the listener runs while the panel is still fading out.
            dismiss();
            if (listener != null)
                listener.onClick(Button.BUTTON_MY_STORE);

        });
        view.findViewById(R.id.my_waiter).setOnClickListener(v -> {
            dismiss();
            if (listener != null)
                listener.onClick(Button.BUTTON_WAITER);
        });
        view.findViewById(R.id.certification).setOnClickListener(v -> {
            dismiss();
            if (listener != null)
                listener.onClick(Button.BUTTON_CERTIFICATION);
        });
        view.findViewById(R.id.lottery_red_packet).setOnClickListener(v -> {
            dismiss();
            if (listener != null)
                listener.onClick(Button.BUTTON_LOTTERY_RED);
        });

        if (!isGroupMaster) {
            view.findViewById(R.id.my_waiter).setVisibility(View.GONE);
            view.findViewById(R.id.my_waiter_line).setVisibility(View.GONE);
        }
    }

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
                MyStorePopupWindow.super.dismiss();
            }
        });
        contentLayout.startAnimation(animationSet);
    }

    /**
     * The anchor must already be laid out, because its size and screen position set the panel's
     * margins and width.
     */
    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // For example, with an anchor at x=0 and 1080 px wide, and margin_size 16 px, leftMargin
        // is 16 and width is 1048. The panel is inset by margin_size on both sides of the anchor,
        // and its bottom margin is raised by the anchor's height plus margin_small_size.
        layoutParams.bottomMargin = anchor.getHeight() + context.getResources().getDimensionPixelSize(R.dimen.margin_small_size);
        layoutParams.leftMargin = location[0] + context.getResources().getDimensionPixelSize(R.dimen.margin_size);
        layoutParams.width = anchor.getWidth() - context.getResources().getDimensionPixelSize(R.dimen.margin_size) * 2;
        contentLayout.setLayoutParams(layoutParams);

        contentLayout.setVisibility(View.INVISIBLE);
        // The window is shown at 0,0 with no gravity. Since it is full screen, the panel's
        // placement comes only from the margins set above.
        showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(150);
        animationSet.setInterpolator(new AccelerateInterpolator());
        animationSet.addAnimation(new AlphaAnimation(0, 1));
        // The opening animation mirrors dismiss: the panel fades in and grows from zero height,
        // pinned at its bottom edge.
        animationSet.addAnimation(new ScaleAnimation(1, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 1));
        contentLayout.startAnimation(animationSet);

        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public MyStorePopupWindow setOnClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }
}
