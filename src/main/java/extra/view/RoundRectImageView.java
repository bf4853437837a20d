/*
 * Draws the ImageView's picture clipped to a rounded rectangle that fills the view. The corner
 * radius is set in dp and turned into pixels once, in the constructor, and the clip path is
 * rebuilt from the current size on every draw.
 */
package extra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is clipped to the view's bounds with rounded corners (logos, thumbs).
 */
public class RoundRectImageView extends ImageView {
    private static final float RADIUS_DP = 5f;
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final float radius;

    public RoundRectImageView(Context context) {
        this(context, null);
    }

    public RoundRectImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 5 dp times the display density, for example 10 px on a screen of density 2.
        radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // Saving first lets restoreToCount remove the clip again, so drawing after this onDraw is
        // not cut to the rounded shape.
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
