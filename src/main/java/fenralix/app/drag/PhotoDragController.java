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

import dragdrop.NewPhotoBookDragView;
import dragdrop.NewPhotoBookDragSource;
import dragdrop.NewPhotoBookDropTarget;

/**
 * Drag and drop controller for the photo book drag layer.
 */
public class PhotoDragController {

    // Interface implemented by implementors of drag layer containing drop targets.
    public interface PhotoDragLayer {
    }

    public Context context;
    public Vibrator vibrator;
    public View dragAnchor;
    public NewPhotoBookDropTarget dragImage;
    public PhotoDragLayer dragLayer;
    public boolean isDragging;
    public float pivotX;
    public float pivotY;
    public Object dragObject;
    public NewPhotoBookDragSource dragLayerHost;
    public int bubbleRadius;

    // variables
    public Rect hitRect = new Rect();
    public float lastTouchX;
    public float lastTouchY;
    public float touchOffsetX;
    public float touchOffsetY;
    public float dragOffsetX;
    public float dragOffsetY;
    public final int[] screenLocation = new int[2];
    public DisplayMetrics displayMetrics = new DisplayMetrics();

    public NewPhotoBookDragView dragView;
    public ArrayList<NewPhotoBookDropTarget> dropTargets = new ArrayList<NewPhotoBookDropTarget>();

    public PhotoDragController(Context context) {
        pivotX = 0.0f;
        pivotY = 0.0f;
        this.bubbleRadius = 10;
        this.context = context;
        this.vibrator = (Vibrator) context.getSystemService("vibrator");
    }

    public static int clamp(int x, int min, int max) {
        if (x < min) return min;
        if (x >= max) return max-1;
        return x;
    }

    /**
     * On drag move...
     */
    public final boolean onDragMove(float x, float y) {

        // first determine the drop target location
        int[] refTag = this.screenLocation;
        // screenLocation is overwritten with coordinates relative to the target; it is not a
        // screen position afterwards.
        NewPhotoBookDropTarget mostIntersectedTarget = this.findDropTargetAt((int)x, (int)y, refTag);

        if (mostIntersectedTarget != null)
        {
            // now we have chosen a drop target, call onDragOver method
            // on that target, notifying it the drag is over it.
            mostIntersectedTarget.onDragOver(dragLayerHost, refTag[0], refTag[1], (int)dragOffsetX, (int)dragOffsetY, dragView, dragObject);

            // check whether the target accepts the drop
            if (mostIntersectedTarget.onDrop(dragLayerHost, refTag[0], refTag[1], (int)dragOffsetX, (int)dragOffsetY, dragView, dragObject))
            {
                //draw target
                float xOffset = this.dragOffsetX;
                float xOffsetF = this.dragOffsetY;
                mostIntersectedTarget.onDragEnded(this.dragLayerHost, refTag[0], refTag[1], (int)xOffset, (int)xOffsetF, this.dragView, this.dragObject);
                // The cast requires every drop target to be a View.
                this.dragLayerHost.onTargetSelected((View)mostIntersectedTarget, true);
                return true;
            }
            else
            {
                //draw target
                this.dragLayerHost.onTargetSelected((View)mostIntersectedTarget, false);
                // True means a target was hit, whether or not it accepted the drop.
                return true;
            }
        }
        else // there was no drop target found
        {
            return false; //nothing done
        }
    }

    /**
     * End the current drag.
     * @param screenX screen x position of touch
     * @param screenY screen y position of touch
     */
    public final void endDrag(int screenX, int screenY) {
        // Ends the drag only once; repeat calls do nothing.
        if(isDragging) {
            isDragging = false;
            // Any non-null anchor makes endDrag throw, before the target list and overlay are
            // cleaned up.
            if (dragAnchor != null) {
                // a drag anchor is not supported by this controller
                throw new NullPointerException();
            }
            if (dragLayer != null) {
                NewPhotoBookDragLayer dragLayer = (NewPhotoBookDragLayer)(this.dragLayer);
                // A fresh list drops every target registered for this drag.
                dragLayer.dragController.dropTargets = new ArrayList<NewPhotoBookDropTarget>();
            }
            if (dragView != null) {
                // Removes the floating overlay from its window, then clears the field so it is not
                // removed twice.
                dragView.viewManager.removeView(dragView);
                dragView = null;
            }
        }
    }

    /**
     * return most intersected drop target
     * int[] left, return result target coords
     */
    public final NewPhotoBookDropTarget findDropTargetAt(int x, int y, int[] coords) {
        Rect r = this.hitRect;
        ArrayList<NewPhotoBookDropTarget> dropTargets = this.dropTargets;
        // Searched from the end, so the most recently added target wins where targets overlap.
        int i = dropTargets.size() - 1;
        while (i >= 0) {
            NewPhotoBookDropTarget target = dropTargets.get(i);
            target.getHitRect(r);
            target.getLocationOnScreen(coords);
            // Moves the hit rect from parent coordinates to screen coordinates.
            r.offset(coords[0] - target.getLeft(), coords[1] - target.getTop());
            if (r.contains(x, y)) {
                // coords ends as the touch point relative to the target; on a miss it holds the
                // screen location of the last target checked.
                coords[0] = x - coords[0];
                coords[1] = y - coords[1];
                return target;
            }
            i--;
        }
        return null;
    }


    /**
     * Padded by the radius on each side so the edge circles fit. For 100x50 with radius 10, the
     * bitmap is 120x70.
     */
    public Bitmap createOutlineBitmap(int width, int height) {
        int radius = (int) context.getResources().getDimension(R.dimen.bubbleRadius);

        this.bubbleRadius = radius;

        Bitmap b = Bitmap.createBitmap(width + radius * 2, height + radius * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffcc00"));
        paint.setStrokeWidth(AppUtils.dipToPx(context, 2.0F));

        float[] points = new float[]{
                this.bubbleRadius, this.bubbleRadius,
                this.bubbleRadius + width, this.bubbleRadius,
                this.bubbleRadius + width, this.bubbleRadius,
                this.bubbleRadius + width, this.bubbleRadius + height,
                this.bubbleRadius + width, this.bubbleRadius + height,
                this.bubbleRadius, this.bubbleRadius + height,
                this.bubbleRadius, this.bubbleRadius + height,
                this.bubbleRadius, this.bubbleRadius};
        c.drawLines(points, paint);

        // top circle
        c.drawCircle(this.bubbleRadius + width / 2, this.bubbleRadius, this.bubbleRadius, paint);
        // right circle
        c.drawCircle(width + this.bubbleRadius, this.bubbleRadius + height / 2, this.bubbleRadius, paint);
        // bottom circle
        c.drawCircle(this.bubbleRadius + width / 2, height + this.bubbleRadius, this.bubbleRadius, paint);
        // left circle
        c.drawCircle(this.bubbleRadius, this.bubbleRadius + height / 2, this.bubbleRadius, paint);

        return b;
    }

    /** Drag state the drag layer keeps here between touch events. */
    public NewPhotoBookDropTarget lastDropTarget;
}
