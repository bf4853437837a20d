/*
 * Dims everything outside a centred frame and strokes the frame's outline. The frame is the view
 * inset by horizontalPadding on the left and right and by verticalPadding on the top and bottom.
 * Each setter stores its value and invalidates, so onDraw repaints with it.
 */
package com.quatanor.tsz.view.cropimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the crop frame over the picture: the area outside it dimmed, the frame itself as a
 * border. The frame is the view less the horizontal and vertical padding.
 */
public class CropImageBorderView extends View {
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int horizontalPadding;
    private int verticalPadding;

    public CropImageBorderView(Context context) {
        super(context);
        shadePaint.setColor(0xAA000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
    }

    public void setBorderWidth(int borderWidth) {
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        borderPaint.setColor(borderColor);
        invalidate();
    }

    public void setBorderPadding(int horizontalPadding, int verticalPadding) {
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // With zero padding no shade shows and the border runs along the view's edges.
        int left = horizontalPadding, top = verticalPadding, right = w - horizontalPadding, bottom = h - verticalPadding;
        // The top and bottom strips span the full width and the side strips only the height
        // between them, so no area is shaded twice.
        canvas.drawRect(0, 0, w, top, shadePaint);
        canvas.drawRect(0, bottom, w, h, shadePaint);
        canvas.drawRect(0, top, left, bottom, shadePaint);
        canvas.drawRect(right, top, w, bottom, shadePaint);
        // The stroke is centred on the frame's edge, half inside the frame and half over the
        // shade.
        canvas.drawRect(left, top, right, bottom, borderPaint);
    }
}
