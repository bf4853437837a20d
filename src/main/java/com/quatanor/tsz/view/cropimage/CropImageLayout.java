/*
 * Stacks an image view and a border overlay, both filling this layout, and keeps the crop window's
 * paddings the same in both. The caller gives the wanted output width and height through
 * setClipSize. A posted task then computes the vertical padding from the layout's measured size,
 * so the window keeps that aspect ratio, and passes the same paddings to both children. clip()
 * asks the image view for a bitmap of the stored width and height.
 */
package com.quatanor.tsz.view.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * @说明 此类是自定义一个View，得到以下两者的集合
 * <p>
 * 1.要裁剪的部分 CropImageView
 * <p>
 * 2.要裁剪的边框部分 CropImageBorderView
 */
public class CropImageLayout extends RelativeLayout {

    private CropImageView cropImageView;
    private CropImageBorderView cropImageBorderView;
    private int horizontalPadding;      //水平方向内边距
    private int width;                  //宽度
    private int height;                 //高度

    public CropImageLayout(Context context) {
        this(context, null);
    }

    public CropImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //得到CropImageView并且设置它的属性
        cropImageView = new CropImageView(context);
        cropImageBorderView = new CropImageBorderView(context);
        //设置参数
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(cropImageView, params);
        // The border is added second, so it is drawn above the image.
        addView(cropImageBorderView, params);
    }

    /**
     * 对外公布设置边距的方法
     */
    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
        // Recomputes the paddings with the last stored clip size, so a new horizontal padding
        // takes effect.
        setClipSize(width, height);
    }

    /**
     * 对外公布设置边框宽度的方法
     */
    public void setBorderWidth(int borderWidth) {
        cropImageBorderView.setBorderWidth(borderWidth);
    }

    /**
     * 对外公布设置边框颜色的方法
     */
    public void setBorderColor(int borderColor) {
        cropImageBorderView.setBorderColor(borderColor);
    }

    /**
     * 对外公布设置裁剪的图片的宽度和高度
     */
    public void setClipSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Posted so that getWidth() and getHeight() return measured values and not zero before the
        // first layout.
        post(()->{
            // The window height keeps the width:height ratio over the width left after padding.
            // For example, a 300x200 clip in a 1080x1920 layout with padding 40 gives 200/300*1000
            // ≈ 666.7, so the vertical padding is (1920-666.7)/2 ≈ 626.
            double tempSize = (height / (double) width) * (getWidth() - horizontalPadding * 2);
            int vertivalPadding = (int) ((getHeight() - tempSize) / 2);
            //设置边框和裁剪部分的padding
            cropImageBorderView.setBorderPadding(horizontalPadding, vertivalPadding);
            //设置裁剪区域的大小
            cropImageView.setClipPadding(horizontalPadding, vertivalPadding);
        });
    }

    /**
     * 对外公布加载路径的设置
     */
    public void setSourceImage(String pathName) {
        setSourceImage(BitmapFactory.decodeFile(pathName));
    }

    /**
     * 对外公布设置被显示源图
     */
    public void setSourceImage(Bitmap source) {
        cropImageView.setImageBitmap(source);
    }

    /**
     * 对外公布裁剪图片的方法
     */
    public Bitmap clip() {
        // Uses the last size passed to setClipSize; both are 0 until it is called.
        return cropImageView.clip(width, height);
    }

    /**
     * 对外公布裁剪图片旋转角度的方法
     */
    public void rotate(int progress) {
        cropImageView.rotate(progress);
    }
}
