package com.quatanor.tsz.view.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The picture being cropped: one finger moves it, two fingers zoom it, and it always covers the
 * crop frame (the view less the clip padding). clip() renders what the frame shows.
 */
public class CropImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private int horizontalPadding;
    private int verticalPadding;
    private float lastX, lastY;
    private int lastPointerCount;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * Sets the frame and fits the picture to it.
     */
    public void setClipPadding(int horizontalPadding, int verticalPadding) {
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
        fitToFrame();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitToFrame();
    }

    /**
     * Turns the picture by the given degrees around the frame's centre.
     */
    public void rotate(int degrees) {
        matrix.postRotate(degrees, getWidth() / 2f, getHeight() / 2f);
        applyMatrix();
    }

    /**
     * Renders the part of the picture inside the frame as a width x height bitmap.
     */
    public Bitmap clip(int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable drawable = getDrawable();
        RectF frame = frame();
        if (drawable == null || frame.isEmpty()) {
            return result;
        }
        Canvas canvas = new Canvas(result);
        canvas.scale(width / frame.width(), height / frame.height());
        canvas.translate(-frame.left, -frame.top);
        canvas.concat(matrix);
        drawable.draw(canvas);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // the move follows the centre of all fingers
        float x = 0, y = 0;
        int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        int action = event.getActionMasked();
        if (count != lastPointerCount || action == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;
            lastPointerCount = count;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            matrix.postTranslate(x - lastX, y - lastY);
            applyMatrix();
            lastX = x;
            lastY = y;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lastPointerCount = 0;
        }
        return true;
    }

    private RectF frame() {
        return new RectF(horizontalPadding, verticalPadding, getWidth() - horizontalPadding, getHeight() - verticalPadding);
    }

    /**
     * Scales the picture to just cover the frame and centres it there.
     */
    private void fitToFrame() {
        Drawable drawable = getDrawable();
        RectF frame = frame();
        if (drawable == null || frame.isEmpty() || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        float scale = Math.max(frame.width() / drawable.getIntrinsicWidth(), frame.height() / drawable.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(frame.centerX() - drawable.getIntrinsicWidth() * scale / 2,
                frame.centerY() - drawable.getIntrinsicHeight() * scale / 2);
        applyMatrix();
    }

    /**
     * Keeps the picture covering the frame: scales it up if it became smaller, then pushes it back
     * over any uncovered edge.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        RectF frame = frame();
        if (drawable != null && !frame.isEmpty()) {
            RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(image);
            float grow = Math.max(frame.width() / image.width(), frame.height() / image.height());
            if (grow > 1) {
                matrix.postScale(grow, grow, frame.centerX(), frame.centerY());
                image.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                matrix.mapRect(image);
            }
            float dx = image.left > frame.left ? frame.left - image.left : image.right < frame.right ? frame.right - image.right : 0;
            float dy = image.top > frame.top ? frame.top - image.top : image.bottom < frame.bottom ? frame.bottom - image.bottom : 0;
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }
}
