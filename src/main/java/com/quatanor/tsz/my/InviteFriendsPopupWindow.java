/*
 * Shows a full-screen share popup whose bottom panel slides up, and reports which of five
 * platforms was picked to an OnSelectedListener as an int code. The popup opens only for a
 * logged-in user; otherwise show() starts LoginActivity instead. Every close path (cancel,
 * background tap, back key, or a platform pick when not told to stay open) plays hideAnimation on
 * controlLayout. The end callback of that animation hides the panel and calls dismiss(), so the
 * popup is never dismissed directly.
 */
package com.quatanor.tsz.my;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.login.LoginActivity;

/**
 * 分享到社交平台弹出窗
 */

public class InviteFriendsPopupWindow extends PopupWindow implements View.OnClickListener {

    private RelativeLayout bgView;

    private Context context;

    private OnSelectedListener listener;

    private View contentView, controlLayout;

    private Animation showAnimation, hideAnimation;

    /**
     * Sets up the popup to fill the screen and take focus, wires clicks from every option to
     * onClick, and builds both slide animations before any show() call can use them.
     */
    public InviteFriendsPopupWindow(Context context, OnSelectedListener listener) {
        super(context, null, 0);
        this.context = context;
        this.listener = listener;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(R.style.lollipop_dialog_animation);
        //设置PopupWindow可获得焦点
        setFocusable(true);
        //限制PopupWindow在屏幕范围内显示
        setClippingEnabled(true);
        contentView = LayoutInflater.from(context).inflate(R.layout.share_app_popupwindow,
                null);
        contentView.setOnClickListener(this);
        contentView.findViewById(R.id.wx_timeline).setOnClickListener(this);
        contentView.findViewById(R.id.wx_session).setOnClickListener(this);
        contentView.findViewById(R.id.weibo).setOnClickListener(this);
        contentView.findViewById(R.id.qq).setOnClickListener(this);
        contentView.findViewById(R.id.qq_zone).setOnClickListener(this);
        contentView.findViewById(R.id.cancel).setOnClickListener(this);
        contentView.findViewById(R.id.bg).setOnClickListener(this);
        // The content view must be focusable, also in touch mode, or the key listener below would
        // not receive the back key while the popup is up.
        contentView.setFocusable(true);//设置内容视图可获得焦点
        contentView.setFocusableInTouchMode(true);//触摸模式下也可获得焦点
        controlLayout = contentView.findViewById(R.id.control_layout);
        setContentView(contentView);

        // Back is handled on ACTION_UP only and is consumed, so the panel slides out instead of
        // the popup closing at once; other keys pass through.
        contentView.setOnKeyListener((v, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_BACK)
                    && event.getAction() == KeyEvent.ACTION_UP) {//监听返回按钮
                controlLayout.startAnimation(hideAnimation);
                return true;
            }
            return false;
        });

        // Y moves from 1.0 to 0.0 of the panel's own height: the panel starts one full height
        // below its place and slides up in 150 ms.
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation
                .RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation
                .RELATIVE_TO_SELF, 0.0f);
        showAnimation.setDuration(150);
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        // The mirror of showAnimation: from its place down by one full panel height.
        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation
                .RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation
                .RELATIVE_TO_SELF, 1.0f);
        hideAnimation.setDuration(150);
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel is set GONE before dismiss() so that it does not flash back in place
                // when the animation ends.
                controlLayout.setVisibility(View.GONE);
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * When true, a platform pick leaves the popup open; cancel, background and back still close
     * it.
     */
    private boolean isHide;

    /**
     * If the user is not logged in, the login screen is opened and nothing is shown. Otherwise the
     * flag is stored on each call, even when the popup is already showing.
     */
    public void show(boolean isHide) {
        if (!TszApplication.getInstance().isLogin()) {
            context.startActivity(new Intent(context, LoginActivity.class).putExtra(
                    "isFromRelogin", true));
        } else {
            this.isHide = isHide;
            if (!isShowing()) {
                // Anchored at 0,0 with no gravity; because width and height are MATCH_PARENT the
                // popup covers the screen.
                showAtLocation(contentView.getRootView(), Gravity.NO_GRAVITY, 0, 0);
                controlLayout.startAnimation(showAnimation);
                // Made visible right after the slide-up starts, since hideAnimation's end left it
                // GONE on the previous close.
                controlLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set, no click is acted on, including cancel and the background.
        if (listener != null) {
            switch (v.getId()) {
                // Each platform case starts the slide-out first (unless isHide) and then reports
                // the choice; dismissal happens later, when the animation ends.
                case R.id.wx_timeline: {
                    if (!isHide) {
                        controlLayout.startAnimation(hideAnimation);
                    }
                    listener.onSelected(OnSelectedListener.SELECTED_WX_TIMELINE);
                    break;
                }
                case R.id.wx_session: {
                    if (!isHide) {
                        controlLayout.startAnimation(hideAnimation);
                    }
                    listener.onSelected(OnSelectedListener.SELECTED_WX_SESSION);
                    break;
                }
                case R.id.weibo: {
                    if (!isHide) {
                        controlLayout.startAnimation(hideAnimation);
                    }
                    listener.onSelected(OnSelectedListener.SELECTED_SINA_WEIBO);
                    break;
                }
                case R.id.qq: {
                    if (!isHide) {
                        controlLayout.startAnimation(hideAnimation);
                    }
                    listener.onSelected(OnSelectedListener.SELECTED_QQ);
                    break;
                }
                case R.id.qq_zone: {
                    if (!isHide) {
                        controlLayout.startAnimation(hideAnimation);
                    }
                    listener.onSelected(OnSelectedListener.SELECTED_QQ_ZONE);
                    break;
                }
                // Cancel and the background tap only close the popup and report nothing to the
                // listener.
                case R.id.cancel: {
                    controlLayout.startAnimation(hideAnimation);
                    break;
                }
                case R.id.bg: {
                    controlLayout.startAnimation(hideAnimation);
                    break;
                }
            }
        }
    }

    /**
     * 分享的回调接口
     */
    public interface OnSelectedListener {
        /**
         * Codes passed to onSelected, one per platform button; the values 1 to 5 are what callers
         * switch on.
         */
        int SELECTED_WX_TIMELINE = 1;
        int SELECTED_WX_SESSION = 2;
        int SELECTED_SINA_WEIBO = 3;
        int SELECTED_QQ = 4;
        int SELECTED_QQ_ZONE = 5;

        void onSelected(int which);
    }
}
