/*
 * A full-screen share picker popup whose control panel slides up when shown and slides down before
 * it closes. Taps on the share targets report a fixed code to the OnSelectedListener, while
 * tapping the background or pressing back only runs the hide animation. Each dismissal in this
 * code goes through hideAnimation, whose end listener hides the panel and calls dismiss. The
 * isHide flag given to show decides whether picking a target also closes the popup.
 */
package com.quatanor.tsz.my.wallet;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.quatanor.tsz.R;

public class NewInviteFriendsPopupWindow extends PopupWindow implements View.OnClickListener {
    private RelativeLayout bgView;
    private View controlLayout;
    private Animation showAnimation;
    private Animation hideAnimation;
    private OnSelectedListener listener;
    private Context context;
    /**
     * When true, choosing a share target leaves the popup open, and only the background or the
     * back key closes it.
     */
    private boolean isHide;
    private View contentView;

    public NewInviteFriendsPopupWindow(Context context, OnSelectedListener onSelectedListener) {
        super(context, null, 0);
        this.context = context;
        this.listener = onSelectedListener;
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.lollipop_dialog_animation);
        // Focus lets the content view receive the back key handled below.
        setFocusable(true);
        setClippingEnabled(true);

        contentView = LayoutInflater.from(context).inflate(R.layout.new_share_app_popupwindow, null);
        contentView.setOnClickListener(this);
        contentView.findViewById(R.id.wx_timeline).setOnClickListener(this);
        contentView.findViewById(R.id.wx_session).setOnClickListener(this);
        contentView.findViewById(R.id.weibo).setOnClickListener(this);
        contentView.findViewById(R.id.qq).setOnClickListener(this);
        contentView.findViewById(R.id.qq_zone).setOnClickListener(this);
        contentView.findViewById(R.id.my_red_packet_group).setOnClickListener(this);
        contentView.findViewById(R.id.bg).setOnClickListener(this);
        contentView.setFocusable(true);

        controlLayout = contentView.findViewById(R.id.control_layout);

        setContentView(contentView);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only the key-up of back is consumed, and it starts the hide animation rather
                // than dismissing at once; other keys pass through unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    result = true;
                    controlLayout.startAnimation(hideAnimation);
                }
                return result;
            }
        });

        // Slides the panel up over 150 ms from one full panel height below its resting place;
        // hideAnimation below runs the same path in reverse.
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        showAnimation.setDuration(150);
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1);
        hideAnimation.setDuration(150);
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A view animation without fillAfter leaves the panel back at its resting place
                // when it ends, so the panel is hidden before the popup is dismissed.
                controlLayout.setVisibility(View.GONE);
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void show(boolean isHide) {
        this.isHide = isHide;
        // A call made while the popup is already showing only updates isHide.
        if (!isShowing()) {
            // The popup is anchored to the activity's decor view when the context is an Activity,
            // otherwise to the content view's root, and NO_GRAVITY at 0,0 places it from the
            // top-left corner.
            View anchor = context instanceof Activity
                    ? ((Activity) context).getWindow().getDecorView() : contentView.getRootView();
            showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
            controlLayout.startAnimation(showAnimation);
            controlLayout.setVisibility(View.VISIBLE);
        }
    }

    public void show(boolean isHide, int channelId) {
        // share_layout1 is made visible only for channel 1 and is never hidden again, so it stays
        // visible for later shows of the same instance.
        if (channelId == 1) {
            contentView.findViewById(R.id.share_layout1).setVisibility(View.VISIBLE);
        }
        show(isHide);
    }

    @Override
    public void onClick(View v) {
        // With no listener, every click is ignored, including the background tap that would
        // otherwise close the popup.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.bg:
                    controlLayout.startAnimation(hideAnimation);
                    break;
                case R.id.wx_timeline:
                    if (!isHide) {
                        // The hide animation starts before the listener is called, so the callback
                        // runs while the panel is still sliding out.
                        controlLayout.startAnimation(hideAnimation);
                    }
                    listener.onSelected(OnSelectedListener.SELECTED_WX_TIMELINE);
                    break;
                case R.id.wx_session:
                    if (!isHide) {
                        controlLayout.startAnimation(hideAnimation);
                    }
                    listener.onSelected(OnSelectedListener.SELECTED_WX_SESSION);
                    break;
                case R.id.weibo:
                    if (!isHide) {
                        controlLayout.startAnimation(hideAnimation);
                    }
                    listener.onSelected(OnSelectedListener.SELECTED_SINA_WEIBO);
                    break;
                case R.id.qq:
                    if (!isHide) {
                        controlLayout.startAnimation(hideAnimation);
                    }
                    listener.onSelected(OnSelectedListener.SELECTED_QQ);
                    break;
                case R.id.qq_zone:
                    if (!isHide) {
                        controlLayout.startAnimation(hideAnimation);
                    }
                    listener.onSelected(OnSelectedListener.SELECTED_QQ_ZONE);
                    break;
                case R.id.my_red_packet_group:
                    if (!isHide) {
                        controlLayout.startAnimation(hideAnimation);
                    }
                    listener.onSelected(OnSelectedListener.SELECTED_MY_GROUP);
                    break;
            }
        }
    }


    /**
     * Receives one of the six constants below, naming the share target the user tapped.
     */
    public interface OnSelectedListener {
        int SELECTED_WX_TIMELINE = 1;
        int SELECTED_WX_SESSION = 2;
        int SELECTED_SINA_WEIBO = 3;
        int SELECTED_QQ = 4;
        int SELECTED_QQ_ZONE = 5;
        int SELECTED_MY_GROUP = 6;
        void onSelected(int target);
    }
}
