package fenralix.app.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

import fenralix.app.R;

import app.render.AppUtils;

/**
 * Drag controller for the book layout, matching the calendar one but working with GalriLioDropTarget
 * targets and a GalriLioDragView shadow.
 */
public class GalriLioDragController {

    public float startX;
    public float startY;

    public Context context;

    /**
     * Indicates the drag is in progress
     */
    public boolean dragging;

    public float touchOffsetX;

    public float touchOffsetY;

    public View dragView;

    public dragdrop.DragSource dragSource;

    public Object dragObject;

    public GalriLioDragLayer2 dragLayer;

    public dragdrop.GalriLioDragView shadowView;

    public float lastX;

    public float lastY;

    /**
     * A small radius used to round the grid frames
     */
    public int bubbleRadius = 10;

    public float offsetX = 0;

    public float offsetY = 0;

    /**
     * The hit rectangle used in points/bounds comparisons
     */
    public Rect hitRect = new Rect();

    /**
     * Temporary array for the views screen position
     */
    public final int screenLocation[] = new int[2];

    public DisplayMetrics displayMetrics = new DisplayMetrics();

    public ArrayList<dragdrop.GalriLioDropTarget> dropTargets = new ArrayList<dragdrop.GalriLioDropTarget>();

    public dragdrop.GalriLioDropTarget dropTarget;

    public Vibrator vibrator;

    public final void cancelDrag(int x, int y) {
        if (dragging) {
			dragging = false;

            // Throws a NullPointerException if the drag view is still set, so callers clear
            // dragView before cancelling.
            if (dragView != null) {
                // cancelling while a drag view is still set is not supported
                throw null;
            }
			GalriLioDragLayer2 layer =
					dragLayer;
			if (layer != null) {
				((GalriLioDragLayer) layer).dragController.dropTargets = new ArrayList<dragdrop.GalriLioDropTarget>();
			}

            // visualize removing view
            if (shadowView != null) {
                shadowView.parent.removeView(shadowView);
                shadowView = null;
            }
        }

    }

    /**
     * Constructor
     * 
     * @param context
     */
    public GalriLioDragController(Context context) {
        this.context = context;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Upper bound is exclusive: clamp(12, 0, 10) gives 9.
     */
    public static int clamp(int x, int minValue, int maxValue) {
        int end = x;
        if (x < minValue) {
            end = minValue;
        } else if (x >= maxValue) {
            end = maxValue - 1;
        }
        return end;
    }

    /**
     * Draws a rectangle outline with a circle on the middle of each side.
     */
    public Bitmap createOutlineBitmap(int width, int height) {
        // The radius is reloaded from resources on each call.
        bubbleRadius = (int) context.getResources().getDimension(R.dimen.bubbleRadius);

        // Padded by the radius on every side so the side circles fit, e.g. 100x50 with radius 10
        // gives 120x70.
        Bitmap outlineBitmap = Bitmap.createBitmap(width + (bubbleRadius * 2), height + (bubbleRadius * 2),
                Bitmap.Config.ARGB_8888);

        Canvas outlineCanvas = new Canvas(outlineBitmap);

        float stroke = AppUtils.dipToPx(context, 2.0F);
        Paint myPaint = new Paint();
        myPaint.setColor(Color.parseColor("#ffffcc00"));
        myPaint.setStrokeWidth(stroke);

        float rectPos[] = new float[] { bubbleRadius, bubbleRadius, bubbleRadius + width, bubbleRadius,
                bubbleRadius + width, bubbleRadius, bubbleRadius + width, bubbleRadius + height, bubbleRadius + width,
                bubbleRadius + height, bubbleRadius, bubbleRadius + height, bubbleRadius, bubbleRadius + height,
                bubbleRadius, bubbleRadius };
        outlineCanvas.drawLines(rectPos, myPaint);

        outlineCanvas.drawCircle(bubbleRadius + (width / 2), bubbleRadius, bubbleRadius, myPaint);
        outlineCanvas.drawCircle(width + bubbleRadius, bubbleRadius + (height / 2), bubbleRadius, myPaint);
        outlineCanvas.drawCircle(bubbleRadius + (width / 2), height + bubbleRadius, bubbleRadius, myPaint);
        outlineCanvas.drawCircle(bubbleRadius, bubbleRadius + (height / 2), bubbleRadius, myPaint);

        return outlineBitmap;
    }

    public final boolean dropAt(float x, float y) {

        final int[] coordinates = screenLocation;

        // Find the best target to drop the view on
        dragdrop.GalriLioDropTarget target = findDropTarget((int) x, (int) y, coordinates);
        if (target == null) {
            return false;
        }

        // Exit is sent before accept and drop so the target can reset hover state.
        target.onDragExit(dragSource, coordinates[0], coordinates[1], (int) lastX, (int) lastY, shadowView, dragObject);

        if (target.acceptDrop(dragSource, coordinates[0], coordinates[1], (int) lastX, (int) lastY, shadowView, dragObject)) {
            target.onDrop(dragSource, coordinates[0], coordinates[1], (int) lastX, (int) lastY, shadowView, dragObject);
            dragSource.onDropCompleted((View) target, true);
        } else {
            dragSource.onDropCompleted((View) target, false);
        }

        // True means a target was hit, whether or not it accepted.
        return true;

    }

    /**
     * Returns the topmost drop target containing the screen point and stores
     * the point relative to that target in coordinates.
     */
    public final dragdrop.GalriLioDropTarget findDropTarget(int x, int y, int[] coordinates) {
        final Rect r = hitRect;
        ArrayList<dragdrop.GalriLioDropTarget> dropTargets = this.dropTargets;

        // Searches from the end so later targets take precedence.
        for (int i = dropTargets.size() - 1; i >= 0; i--) {
            dragdrop.GalriLioDropTarget target = dropTargets.get(i);

            target.getHitRect(r);
            target.getLocationOnScreen(coordinates);

            // Converts the parent-relative hit rect to screen coordinates before testing the
            // point.
            r.offset(coordinates[0] - target.getLeft(), coordinates[1] - target.getTop());

            if (r.contains(x, y)) {
                coordinates[0] = x - coordinates[0];
                coordinates[1] = y - coordinates[1];

                return target;
            }
        }

        return null;
    }

    /**
     * Layer hosting the drag, see GalriLioDragLayer
     */
    public interface GalriLioDragLayer2 {
    }

    /** Drag state the drag layer keeps here between touch events. */
    public int originX;
    public int originY;
}
