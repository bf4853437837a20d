/*
 * Draws a vertical strip of index letters and turns touches on it into letter changes. onDraw
 * splits the padded height into equal cells, one per letter, and onTouchEvent maps the finger's y
 * to the same cells. touchedIndex is shared by both: it decides when the listener is called (only
 * on a change of index) and which letter is drawn bold, and it is cleared when the finger lifts.
 */
package extra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-Z side index of a list: the letters are drawn top to bottom, and touching or sliding over
 * one reports it to the listener (once per change). "#" (names that start with no letter) is last.
 */
public class LetterListView extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float maxTextSize;
    /**
     * Protected so a subclass can use another set; drawing and touch both take their cell count
     * from its length.
     */
    protected String[] letters = LETTERS;
    private OnTouchingLetterChangedListener listener;
    private int touchedIndex = -1;

    public LetterListView(Context context) {
        this(context, null);
    }

    public LetterListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Upper bound for the letter size: 12sp converted to pixels.
        maxTextSize = 12 * context.getResources().getDisplayMetrics().scaledDensity;
        paint.setColor(Color.parseColor("#666666"));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) letters.length;
        // Text uses at most 80% of a cell, so letters shrink on a short view instead of
        // overlapping.
        paint.setTextSize(Math.min(maxTextSize, cell * 0.8f));
        for (int i = 0; i < letters.length; i++) {
            paint.setFakeBoldText(i == touchedIndex);
            // Centres the glyph in cell i: with cell 20, ascent -10 and descent 3, the baseline
            // sits 13.5 down, so the text spans 3.5 to 16.5 around the cell's middle at 10.
            float baseline = getPaddingTop() + cell * i + (cell - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(letters[i], getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // With 540 px of content and 27 letters, cells are 20 px, so y = 105 below the top padding
        // gives 105 * 27 / 540 = 5, "F". Zero height falls back to 0 instead of dividing by zero,
        // and the clamp keeps touches above or below the strip on the first or last letter.
        int index = height <= 0 ? 0 : (int) ((event.getY() - getPaddingTop()) * letters.length / height);
        index = Math.max(0, Math.min(letters.length - 1, index));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (index != touchedIndex) {
                    touchedIndex = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(letters[index]);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the index also lets the next press on the same letter report it again.
                touchedIndex = -1;
                invalidate();
                return true;
        }
        // Any other action, such as an extra finger going down, goes to View's default handling.
        return super.onTouchEvent(event);
    }
}
