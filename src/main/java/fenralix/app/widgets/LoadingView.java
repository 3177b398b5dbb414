/*
 * Horizontal progress bar drawn as a thick stroked line inside a pill-shaped clip, with a
 * percentage label centred in the filled part. setProgressClamped keeps progress within 0..max;
 * the constructor uses it for the first styled-attribute integer, and the setters use it before
 * invalidating. onDraw builds the clip path and stroke widths once from the view size. It then
 * moves animatedWidth toward the target width by a fiftieth of the remaining gap per frame,
 * requesting frames until it reaches the target.
 */
package fenralix.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.printsquare.CircleProgressbarAttrs;

import app.printpreview.ConstructorMarker;

import fenralix.app.R;

public class LoadingView extends View {

    public Paint backgroundPaint, progressPaint, textPaint;
    public Path clipPath;

    public int
        progress = 0,
        max = 100;

    // animatedWidth가 -1이면 아직 초기화되지 않은 상태
    public float
        animatedWidth = -1,
        cornerRadii[] = new float[9];

    public LoadingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // With both specs at 0, onMeasure records a 0 by 0 size until a real layout pass measures
        // the view.
        this.measure(0,0);
        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, CircleProgressbarAttrs.LOADING_VIEW);
            // The clamp here uses the default max of 100, because no max attribute is read.
            setProgressClamped(a.getInteger(0, 0));
            a.recycle();
        }
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(Color.WHITE);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.parseColor("#efd25b"));

        clipPath = new Path();

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.sp_14));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Half the height is passed in, which turns both short ends into semicircles.
     */
    private void setRadii(float radius) {
        for (int i = 0; i < 9; i++)
            cornerRadii[i] = radius;
    }

    /**
     * Example: with max 100, 150 becomes 100 and -5 becomes 0.
     */
    public final void setProgressClamped(int progressToSet) {
        if (progressToSet > max) progress = max;
        else progress = Math.max(progressToSet, 0);
    }

    /**
     * progress is not re-clamped here; setMaxAndProgress assigns max first so that its clamp uses
     * the new value.
     */
    public void setMax(int maxValue) {
        max = maxValue;
        invalidate();
    }

    public void setProgress(int progressValue) {
        setProgressClamped(progressValue);
        invalidate();
    }

    public void setMaxAndProgress(int maxValue, int progressValue) {
        max = maxValue;
        setProgressClamped(progressValue);
        invalidate();
    }

    @Override public void onDraw(Canvas canvas) {
        int height = getHeight();
        float
            width = getWidth(),
            cy = height / 2f;

        // A zero first radius means setup has not run yet. At a height of 0 it stays 0, so setup
        // is retried on the next draw. Otherwise the clip and stroke widths come from the size at
        // this draw only.
        if (cornerRadii[0] == 0) {
            setRadii(cy);
            clipPath.addRoundRect(0, 0, width, height, cornerRadii, Path.Direction.CW);
            // A stroke as thick as the view, centred at cy, fills the full height of the bar.
            backgroundPaint.setStrokeWidth(height);
            progressPaint.setStrokeWidth(height);
        }


        canvas.clipPath(clipPath);
        /** 상위 View를 그린다 **/
        super.onDraw(canvas);

        // Example: width 300, max 100, progress 40 gives 120. A max of 0 gives 0.
        float lineWidth = max == 0 ? 0 : (width / (max * 1f)) * progress;
        // On the first draw, or when nothing is filled, the animation snaps to the target instead
        // of easing.
        if (animatedWidth == -1 || lineWidth == 0) animatedWidth = lineWidth;

        // 첫 시작 전
        canvas.drawLine(0, cy, width, cy, backgroundPaint);
        // With no fill, only the background is drawn and no further frame is requested; this also
        // prevents the division by max in the label when max is 0.
        if (lineWidth == 0) return;

        // 애니메이션
        float animate = 50f;
        // Example: target 120 and current 20 gives 20 + 100 / 50 = 22 on this frame.
        animatedWidth = ((lineWidth - animatedWidth) / animate) + animatedWidth;
        canvas.drawLine(0, cy, animatedWidth, cy, progressPaint);

        // Since ascent is negative, subtracting half of ascent plus descent centres the text
        // vertically on cy.
        float
            descent = textPaint.descent(),
            y = cy - ((textPaint.ascent() + descent) / 2f);
        // Integer division gives the label; progress 40 of 100 gives "40%", and 1 of 3 gives
        // "33%".
        canvas.drawText(ConstructorMarker.concat(progress * 100 / max, "%"), animatedWidth / 2f, y, textPaint);
        // After a decrease, one eased step still leaves animatedWidth above the target, so it
        // snaps to the target without asking for another frame.
        if (animatedWidth <= lineWidth) invalidate();
        else animatedWidth = lineWidth;
    }

    /**
     * Both dimensions take the spec size whatever the mode, so wrap_content gets the full size the
     * parent offers.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec)); }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); }
}
