package s1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The loading placeholder of the icon list: a progress ring (a three-quarter arc) drawn in the
 * middle of its bounds. b(width) sets the stroke width; a.q is the ring's radius in pixels.
 */
public class c_2 extends Drawable {

    /** The ring's geometry. */
    public static class Ring {
        /** Radius of the ring's centre line. */
        public float q;
        public float strokeWidth = 2.5f;
    }

    public final Ring a = new Ring();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arc = new RectF();

    public c_2(Context context) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF888888);
        a.q = 7.5f * context.getResources().getDisplayMetrics().density;
    }

    /** Sets the stroke width of the ring. */
    public void b(float strokeWidth) {
        a.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float cx = getBounds().exactCenterX();
        float cy = getBounds().exactCenterY();
        arc.set(cx - a.q, cy - a.q, cx + a.q, cy + a.q);
        canvas.drawArc(arc, -90f, 270f, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
