/*
 * Draws a row of equal-width cells, one for each character of a string, with each character
 * centred in red and a thin black divider between neighbouring cells. The measured width is the
 * cell width times the string length, and the height is one cell. onSizeChanged caches the final
 * height, which drawing uses for vertical centring and divider length. setData swaps the string,
 * widens the layout params to match and redraws.
 */
package com.quatanor.tsz.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.quatanor.tsz.R;

import java.util.ArrayList;

public class RedPacketNumberLayout extends View {
    private int item_width;
    private int item_height;
    private int total_width;
    private int total_height;
    private Paint paint;
    private Paint line_paint;
    private int text_size;
    /**
     * The default shows four cells, and the length of this string drives both the measured width
     * and the number of cells drawn.
     */
    private String data = "0000";
    private String oldData = "";
    private Scroller scroller;
    private ArrayList<Integer> instantsList;

    public RedPacketNumberLayout(Context context) {
        this(context, null);
    }

    public RedPacketNumberLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RedPacketNumberLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // All three sizes are read in pixels from dimension resources: the cell width and height,
        // and the text size.
        item_width = getResources().getDimensionPixelSize(R.dimen.item_width);
        item_height = getResources().getDimensionPixelSize(R.dimen.item_height);
        text_size = getResources().getDimensionPixelSize(R.dimen.item_size);

        paint = new Paint();
        paint.setTextSize(text_size);
        // 抗锯齿
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);

        line_paint = new Paint();
        line_paint.setTextSize(2);
        line_paint.setAntiAlias(true);
        line_paint.setStyle(Paint.Style.FILL);
        line_paint.setColor(Color.BLACK);

        instantsList = new ArrayList<>();

        // 初始化列表
        instantsList.add(0);
        instantsList.add(0);
        instantsList.add(0);
        instantsList.add(0);

        scroller = new Scroller(context);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = item_height;
        // The parent's measure specs are ignored. For example, with item_width 40 px and "0000",
        // the width is 40 × 4 = 160 px.
        int width = item_width * data.length();
        setMeasuredDimension(width, height);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This cached height is what onDraw uses, so drawing assumes the view has already been
        // laid out at least once.
        total_width = getMeasuredWidth();
        total_height = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < data.length(); i++) {
            drawText(canvas, i);
            drawLine(canvas, i);
        }
    }

    private void drawLine(Canvas canvas, int i) {
        // Dividers go only after cells other than the last. For 4 characters they sit at x = w, 2w
        // and 3w, each running the full cached height.
        if (i < data.length() - 1) {
            canvas.drawLine(item_width * (i + 1), 0, item_width * (i + 1), total_height, line_paint);
        }
    }

    private void drawText(Canvas canvas, int i) {
        String cellText = String.valueOf(data.charAt(i));

        // x is the cell centre minus half the glyph width, offset by i cells. For y, ascent is
        // negative and descent positive, so subtracting their average places the glyph's visual
        // middle at half the height; e.g. ascent -28 and descent 8 give height/2 + 10.
        canvas.drawText(cellText,
                item_width / 2 - paint.measureText(cellText) / 2 + (item_width * i),
                total_height / 2 - (paint.descent() + paint.ascent()) / 2, paint);
    }

    /**
     * getLayoutParams() is null until the view has layout params, so this must be called after the
     * view sits in a layout. Only the width is updated, and the height keeps one cell.
     */
    public void setData(String data) {
        this.data = data;
        android.view.ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = item_width * data.length();
        setLayoutParams(lp);
        invalidate();
    }
}
