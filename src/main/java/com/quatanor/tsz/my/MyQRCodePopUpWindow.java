/*
 * Shows a full-screen card with the user's avatar, nickname, gender icon and a QR code encoded
 * locally from the given text. The card grows out of, and shrinks back into, a point worked out
 * from the view that opened it. The constructor inflates the layout and sizes the avatar and QR
 * image from the screen width. show fills the content, computes the pivot with calcStartXY,
 * encodes the QR code and starts fade and scale animations. dismiss plays the reverse and removes
 * the window only after the card animation ends. startX and startY are shared, so dismiss reuses
 * the pivot from the latest show.
 */
package com.quatanor.tsz.my;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.model.PersonInfoModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import java.util.Hashtable;

/**
 * 我的二维码
 */
public class MyQRCodePopUpWindow {
    private Context context;
    PopupWindow popupWindow;
    View contentView;
    View bgView;
    private ImageView thmubView;
    private int qrcodeSize;
    private TextView nickNameView;
    private ImageView qrCodeView;
    private ImageView genderView;
    private int startX;
    private int startY;
    private Animation bgShowAnimation;
    private Animation bgHideAnimation;

    /**
     * 构造器
     *
     * @param context
     */
    public MyQRCodePopUpWindow(Context context) {
        this.context = context;

        //初始化
        popupWindow = new PopupWindow(context, null, 0);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(context.getResources().getDisplayMetrics().heightPixels);
        popupWindow.setFocusable(true);
        // Style 0 turns off the window's own enter and exit animations, so only the view
        // animations below are seen.
        popupWindow.setAnimationStyle(0);
        // Without clipping the window may extend past the screen bounds, for example under a
        // translucent status bar.
        popupWindow.setClippingEnabled(false);
        View view = LayoutInflater.from(context).inflate(R.layout.my_qrcode, null);
        // The root view must be focusable and hold focus, or the key listener below never receives
        // the back key.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        //返回键取消
        view.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-up of back is handled, so one press triggers a single dismiss;
            // returning true consumes it.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
                return true;
            }
            return false;
        });

        //内容
        popupWindow.setContentView(view);
        bgView = view.findViewById(R.id.bg);
        //点击其他区域取消
        bgView.setOnClickListener(v -> dismiss());
        contentView = view.findViewById(R.id.content_view);
        //半透明状态栏的状态栏高度问题
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            popupWindow.setHeight(context.getResources().getDisplayMetrics().heightPixels);
        }

        thmubView = (ImageView) view.findViewById(R.id.thmub);
        // Avatar side is a quarter of the width left after two large and two extra-large margins,
        // e.g. (1080 - 2*40 - 2*20) / 4 = 240 px, and the QR side is four times that, 960 px.
        int thmubViewSize = (context.getResources().getDisplayMetrics().widthPixels
                - context.getResources().getDimensionPixelSize(R.dimen.margin_max_size) * 2
                - context.getResources().getDimensionPixelSize(R.dimen.margin_extra_large_size) * 2) / 4;
        qrcodeSize = thmubViewSize * 4;
        thmubView.getLayoutParams().width = thmubViewSize;
        thmubView.getLayoutParams().height = thmubViewSize;
        nickNameView = (TextView) view.findViewById(R.id.nick_name);
        qrCodeView = (ImageView) view.findViewById(R.id.qr_code);
        qrCodeView.getLayoutParams().width = qrcodeSize;
        qrCodeView.getLayoutParams().height = qrcodeSize;
        genderView = (ImageView) view.findViewById(R.id.gender);

        // Both background fades are built once and reused on every show and dismiss.
        bgShowAnimation = new AlphaAnimation(0, 1);
        bgShowAnimation.setDuration(200);
        bgShowAnimation.setInterpolator(new AccelerateInterpolator());

        bgHideAnimation = new AlphaAnimation(1, 0);
        bgHideAnimation.setDuration(200);
        bgHideAnimation.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * 显示
     *
     * @param url 二维码地址
     */
    public void show(String url, PersonInfoModel userInfoModel, View parentView) {
        // A call while the window is already up is ignored, so neither the content nor the pivot
        // is refreshed.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(contentView, Gravity.NO_GRAVITY, 0, 0);

            calcStartXY(parentView);

            //内容
            MediaUtil.displayImage(userInfoModel.headPic, thmubView);
            nickNameView.setText(TextFormat.formatNickName(userInfoModel.nickname + ""));
            // Only sex 1 picks the male icon; every other value, including 0, picks the other
            // icon.
            if (userInfoModel.sex == 1) {
                genderView.setImageResource(R.mipmap.male);
            } else {
                genderView.setImageResource(R.mipmap.famale);
            }
            // The bitmap is exactly qrcodeSize square, matching the ImageView size set in the
            // constructor, so one bitmap pixel maps to one view pixel.
            createQRCode(url, qrcodeSize, qrcodeSize, qrCodeView);

            //背景动画
            bgView.startAnimation(bgShowAnimation);
            bgView.setVisibility(View.VISIBLE);

            //内容动画
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.setDuration(200);
            animationSet.setInterpolator(new AccelerateInterpolator());
            // Scales from 0 to 1 around the absolute pivot (startX, startY) in the card's own
            // coordinates, so the card seems to grow from the trigger point; the shared set
            // applies one duration and interpolator to both children.
            animationSet.addAnimation(new ScaleAnimation(0, 1, 0, 1, Animation.ABSOLUTE, startX, Animation.ABSOLUTE, startY));
            animationSet.addAnimation(new AlphaAnimation(0.5f, 1));
            contentView.startAnimation(animationSet);

            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏
     */
    private void dismiss() {
        // Background and card fades both last 200 ms, so they end together.
        bgView.startAnimation(bgHideAnimation);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(200);
        animationSet.setInterpolator(new AccelerateInterpolator());
        // Same pivot as in show, so the card shrinks back toward where it came from.
        animationSet.addAnimation(new ScaleAnimation(1, 0, 1, 0, Animation.ABSOLUTE, startX, Animation.ABSOLUTE, startY));
        animationSet.addAnimation(new AlphaAnimation(1, 0.5f));
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Views are hidden before the window goes, so the card does not flash back to full
                // size after the animation resets.
                bgView.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);

                // Posting defers the real dismiss until after the animation callback returns,
                // rather than tearing down the window inside it.
                new Handler().post(() -> popupWindow.dismiss());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        contentView.startAnimation(animationSet);
    }

    /**
     * 计算缩放起始点
     *
     * @param parentView 生成二维码的parentView【抓手起始位置】
     */
    private void calcStartXY(View parentView) {
        int[] location = new int[2];
        parentView.getLocationOnScreen(location);
        // Pivot x is the trigger view's right edge on screen, pulled in by one max and one large
        // margin.
        startX = location[0] + parentView.getWidth() - context.getResources().getDimensionPixelSize(R.dimen.margin_max_size)
                - context.getResources().getDimensionPixelSize(R.dimen.margin_large_size);
        // Estimates the card's top assuming it is vertically centred: screen height minus card
        // height, halved. E.g. 1920 - (2*20 + 3*10 + 240 + 960 + 30) = 620, so childY = 310.
        int childY = (context.getResources().getDisplayMetrics().heightPixels - (
                contentView.getResources().getDimensionPixelSize(R.dimen.margin_extra_large_size) * 2
                        + contentView.getResources().getDimensionPixelSize(R.dimen.margin_size) * 3
                        + qrcodeSize / 4 + qrcodeSize
                        + context.getResources().getDimensionPixelSize(R.dimen.text_small_size))
        ) / 2;
        // Converts the trigger view's screen y into card coordinates, e.g. 500 - 310 = 190.
        startY = location[1] - childY;
        //半透明状态栏的特殊处理
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            startY += TszApplication.getInstance().getStatusBarHeight();
        }
    }

    /**
     * 生成二维码
     *
     * @param text      生成二维码的文本
     * @param QR_WIDTH  生成二维码的宽度
     * @param QR_HEIGHT 生成二维码的高度
     * @param qr_image  二维码显示控件
     */
    private void createQRCode(String text, int QR_WIDTH, int QR_HEIGHT, ImageView qr_image) {
        try {
            if (text == null || "".equals(text) || text.length() < 1) {
                // Empty or null text leaves the ImageView untouched, so any earlier QR image stays
                // visible.
                return;
            }

            // 生成二维码
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            // UTF-8 lets non-ASCII text encode; level H is the highest error correction, giving a
            // denser code.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);

            // 灌入像素点
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (matrix.get(x, y)) {
                        // Set modules become opaque black and the rest opaque white, so the code
                        // reads on any background.
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }

            //显示图片
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
            // Stride equals the width because the array has no padding between rows.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            qr_image.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // An encoding failure is only logged and the ImageView keeps whatever it showed
            // before.
            e.printStackTrace();
        }
    }

}
