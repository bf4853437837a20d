/*
 * Full-screen popup offering camera or gallery as an image source. Unlike the gender popup, its
 * content scales in and out around a point derived from the anchor view passed to show(). show()
 * computes that pivot into startX and startY, and dismiss() reuses it, so show must run before any
 * dismiss. For this reason, content animations are rebuilt on every show and dismiss, while the
 * background fades are built once. Selections close the popup and report a type through the
 * listener.
 */
package com.quatanor.tsz.my;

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

public class ImageSelectorPopupWindow implements View.OnClickListener {
    private Context context;
    private OnSelectedListener listener;
    /**
     * Pivot in pixels relative to the content view's own top-left, as ABSOLUTE scale pivots
     * require. It is set by calcStartXY().
     */
    private int startX;
    private int startY;

    public ImageSelectorPopupWindow(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context, null, 0);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(context.getResources().getDisplayMetrics().heightPixels);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(0);
        View view = LayoutInflater.from(context).inflate(R.layout.image_selector, null);
        popupWindow.setContentView(view);
        popupWindow.setClippingEnabled(false);
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        // Back is handled on key-up only, so one press starts a single animated dismissal.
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
        View galleryView = view.findViewById(R.id.gallery);
        galleryView.setOnClickListener(this);
        View cameraView = view.findViewById(R.id.cameara);
        cameraView.setOnClickListener(this);

        bgShowAnimation = new AlphaAnimation(0, 1);
        bgShowAnimation.setDuration(200);
        bgShowAnimation.setInterpolator(new AccelerateInterpolator());

        bgHideAnimation = new AlphaAnimation(1, 0);
        bgHideAnimation.setDuration(200);
        bgHideAnimation.setInterpolator(new AccelerateInterpolator());
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The hide animation shrinks toward the same pivot the content grew from. Once it ends, the
     * views are hidden and the window dismissal is posted rather than run inside the callback.
     */
    private void dismiss() {
        bgView.startAnimation(bgHideAnimation);
        AnimationSet contentHideAnimation = new AnimationSet(true);
        contentHideAnimation.setDuration(200);
        contentHideAnimation.setInterpolator(new AccelerateInterpolator());
        contentHideAnimation.addAnimation(new ScaleAnimation(1.0f, 0, 1.0f, 0, Animation.ABSOLUTE, startX, Animation.ABSOLUTE, startY));
        contentHideAnimation.addAnimation(new AlphaAnimation(1, 0.5f));
        contentHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bgView.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
                new Handler().post(() -> popupWindow.dismiss());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        contentView.startAnimation(contentHideAnimation);
    }

    PopupWindow popupWindow;
    View contentView;
    View bgView;

    private Animation bgHideAnimation;
    private Animation bgShowAnimation;

    /**
     * The parent serves both as the window anchor and as the point the content appears to grow
     * from. It must already be laid out, since its screen position and width are read.
     */
    public void show(View parent) {
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
            calcStartXY(parent);
            bgView.startAnimation(bgShowAnimation);
            bgView.setVisibility(View.VISIBLE);
            AnimationSet contentShowAnimation = new AnimationSet(true);
            contentShowAnimation.setDuration(200);
            contentShowAnimation.setInterpolator(new AccelerateInterpolator());
            contentShowAnimation.addAnimation(new ScaleAnimation(0, 1, 0, 1, Animation.ABSOLUTE, startX, Animation.ABSOLUTE, startY));
            contentShowAnimation.addAnimation(new AlphaAnimation(0.5f, 1));
            contentView.startAnimation(contentShowAnimation);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    // Scale pivot for the content view, placed at the parent view's position
    private void calcStartXY(View parent) {
        int[] position = new int[2];
        parent.getLocationOnScreen(position);

        // Converts the parent's horizontal centre from screen coordinates to the content's local
        // x, assuming the content is inset by margin_max_size. For example, x=100, width 200 and a
        // 32 px margin give 100+100-32=168.
        startX = position[0] + parent.getWidth() / 2 - context.getResources().getDimensionPixelSize(R.dimen.margin_max_size);
        // Estimates the content's top as half the space left after subtracting an estimated
        // content height. With a 1920 px screen, 32 px max margins, 16 px large margins and 24 px
        // text, that is (1920-(64+64+48))/2=872.
        int height = (context.getResources().getDisplayMetrics().heightPixels - (contentView.getResources().getDimensionPixelSize(R.dimen.margin_max_size) * 2 + contentView.getResources().getDimensionPixelSize(R.dimen.margin_large_size) * 4 + context.getResources().getDimensionPixelSize(R.dimen.text_large_size) * 2)) / 2;
        // Parent top minus the estimated content top gives a local y. Continuing the example, a
        // parent at y=1500 yields 628.
        startY = position[1] - height;
    }

    @Override
    public void onClick(final View v) {
        // The hide animation starts before the callback fires. A background tap matches no case,
        // so it only dismisses.
        dismiss();
        switch (v.getId()) {
            case R.id.cameara:
                if (listener != null) {
                    listener.onSelected(OnSelectedListener.TYPE_CAMERA);
                }
                break;
            case R.id.gallery:
                if (listener != null) {
                    listener.onSelected(OnSelectedListener.TYPE_GALLERY);
                }
                break;
        }
    }

    public interface OnSelectedListener {
        void onSelected(int type);

        /**
         * Values passed to onSelected: 1 for camera, 2 for gallery.
         */
        int TYPE_CAMERA = 1;
        int TYPE_GALLERY = 2;
    }
}
