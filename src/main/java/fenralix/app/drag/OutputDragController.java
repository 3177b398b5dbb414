package fenralix.app.drag;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

import dragdrop.DragOverlay;
import dragdrop.OutputDropTarget;
import dragdrop.OutputDragSource;

/**
 * visual drag and drop functionality for output cell items
 *
 */
public class OutputDragController {

    // Interface implemented by implementors of drag layer containing drop targets.
    public interface OutputDragLayer2 {
    }

    public Context context;
    public Object dragObject;
    public Vibrator vibrator;
    public View dragAnchor;
    public boolean isDragging;
    public float pivotX;
    public float pivotY;
    public OutputDropTarget dragImage;
    public OutputDragLayer2 dragLayer;
    public DragOverlay dragView;
    public OutputDragSource dragLayerHost;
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
    public ArrayList<OutputDropTarget> dropTargets = new ArrayList<OutputDropTarget>();

    public OutputDragController(Context context) {
        this.pivotX = 0.0f;
        this.pivotY = 0.0f;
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
        // On a hit, screenLocation is overwritten with coordinates relative to the target.
        OutputDropTarget mostIntersectedTarget = this.findDropTargetAt((int)x, (int)y, refTag);

        if (mostIntersectedTarget != null)
        {
            // now we have chosen a drop target, call onDragOver method
            // on that target, notifying it the drag is over it.
            mostIntersectedTarget.onDragOver(this.dragLayerHost, refTag[0], refTag[1], (int)dragOffsetX, (int)dragOffsetY, this.dragView, this.dragObject);

            // check whether the target accepts the drop
            if (mostIntersectedTarget.onDrop(dragLayerHost, refTag[0], refTag[1], (int)dragOffsetX, (int)dragOffsetY, dragView, dragObject))
            {
                //draw target
                float xOffset = this.dragOffsetX;
                float xOffsetF = this.dragOffsetY;
                mostIntersectedTarget.onDragEnded(this.dragLayerHost, refTag[0], refTag[1], (int)xOffset, (int)xOffsetF, this.dragView, this.dragObject);
                // Drop targets must also be Views for this cast.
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
        else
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
        // Repeat calls do nothing once the drag has ended.
        if(isDragging) {
            isDragging = false;
            // A non-null anchor makes endDrag throw before any cleanup.
            if (dragAnchor != null) {
                // a drag anchor is not supported by this controller
                throw new NullPointerException();
            }
            if (dragLayer != null) {
                OutputDragLayer2 dl = this.dragLayer;
                // The drag layer must be an OutputDragLayer, or this cast fails.
                OutputDragController dc = ((OutputDragLayer)(dl)).dragController;
                // A fresh list so targets from this drag do not carry over.
                dc.dropTargets = new ArrayList<OutputDropTarget>();
            }
            if (dragView != null) {
                // Removes the overlay from its window and clears the field to avoid a second
                // removal.
                dragView.viewManager.removeView(dragView);
                dragView = null;
            }
        }
    }

    /**
     * return most intersected drop target
     * int[] left, return result target coords
     */
    public final OutputDropTarget findDropTargetAt(int x, int y, int[] coords) {

        // first build local copy of drop targets
        Rect r = this.hitRect;
        ArrayList<OutputDropTarget> dropTargets = this.dropTargets;
        // Iterates from the end, so the last-added target takes priority on overlap.
        int i = dropTargets.size() - 1;
        while (i >= 0) {
            OutputDropTarget target = dropTargets.get(i);
            target.getHitRect(r);
            target.getLocationOnScreen(coords);
            // Converts the parent-relative hit rect to screen coordinates.
            r.offset(coords[0] - target.getLeft(), coords[1] - target.getTop());
            if (r.contains(x, y)) {
                // coords becomes the touch point relative to the target; on a miss it keeps the
                // screen location of the last target checked.
                coords[0] = x - coords[0];
                coords[1] = y - coords[1];
                return target;
            }
            i--;
        }
        return null;
    }

    /** Drag state the drag layer keeps here between touch events. */
    public OutputDropTarget lastDropTarget;
}
