package fenralix.app.drag;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

import dragdrop.DropListener;
import dragdrop.StickerDragView;
import dragdrop.StickerView;

/**
 * Tracks a sticker drag and finds the sticker under a drop point. Its drop logic follows
 * PhotoBookPageDragController, but it works on StickerView targets.
 */
public class StickerDragController {


    public Context context;

    public StickerView activeSticker;

    public Rect hitRect = new Rect();
    public final int[] location = new int[2];
    public ArrayList<StickerView> dragStickers = new ArrayList<>();

    /**  the view that moves around while you drag.  */
    public StickerDragView dragView2;
    public StickerDragLayer2 dragLayer;
    public boolean dragging;

    public Vibrator vibrator;
    public DisplayMetrics metrics = new DisplayMetrics();

    /** X coordinate of the touch. */
    public float touchX;

    /** Y coordinate of the touch. */
    public float touchY;

    public float offsetX;
    public float offsetY;

    /** the X offset between the touch and the view that was dragged. */
    public float touchOffsetX;

    /** the Y offset between the touch and the view that was dragged. */
    public float touchOffsetY;


    /** Where the drag originated; told about the drop result */
    public DropListener dragSource;

    /** The data associated with the object being dragged */
    public Object dragInfo;
    public int scrollRadius = 10;


    public float velocityX = 0;
    public float velocityY = 0;

    /** Original view that is being dragged.  */
    public View dragView;


    public interface StickerDragLayer2{}

    public StickerDragController(Context context) {

        this.context = context;
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public final void endDrag(int x, int y) {


        if (dragging) {
            dragging = false;

            // This assumes dragLayer is a PhotoGalleryLayout whenever dragView is set. The layer's
            // active view is cleared so no sticker stays selected after the drag.
            if (dragView != null) {

                ((PhotoGalleryLayout) dragLayer).activeView = null;

            }

            //  reset dragLayer drag cells
            if (dragLayer != null) {
                ((StickerDragLayer) dragLayer).dragController.dragStickers = new ArrayList<>();
            }

            if (dragView2 != null) {
                dragView2.container.removeView(dragView2);
                dragView2 = null;
            }
        }

    }

    /**
     * Lower bound inclusive, upper bound exclusive. For example, clamp(10, 0, 10) returns 9.
     */
    public static int clamp(int val, int min, int max) {
        if (val < min) {
            return min;
        } else if (val >= max) {
            return max - 1;
        } else {
            return val;
        }
    }

    public final boolean onDrop(float x, float y){
        final int[] coord = location;
        final StickerView target = findDropTarget((int)x, (int)y, coord);
        // Returns true whenever a sticker is hit, whether or not it accepts the drop.
        if (target != null) {

            target.resetPadding(dragSource, coord[0], coord[1], (int)offsetX, (int)offsetY, dragView2, dragInfo);

            boolean accepted = target.canDrop(dragSource, coord[0], coord[1],
                    (int)offsetX, (int)offsetY, dragView2, dragInfo);

            if (accepted) {
                target.onDragDrop(dragSource, coord[0], coord[1], (int) offsetX, (int) offsetY,
                        dragView2, dragInfo);

                dragSource.onDropResult((View)target, true);
            } else {
                dragSource.onDropResult((View)target, false);
            }

            return true;
        }

        return false;
    }

    public final StickerView findDropTarget(int x, int y, int[] loc) {
        final Rect r = hitRect;

        final ArrayList<StickerView> dragStickers = this.dragStickers;

        // Stickers are scanned from last to first, so the one added last wins where stickers
        // overlap. On a hit, loc holds the point relative to that sticker.
        for (int i = dragStickers.size()-1; i >= 0; i--) {
            final StickerView sticker = dragStickers.get(i);
            sticker.getHitRect(r);
            sticker.getLocationOnScreen(loc);
            r.offset(loc[0] - sticker.getLeft(), loc[1] - sticker.getTop());
            if (r.contains(x,  y)) {
                loc[0] = x - loc[0];
                loc[1] = y - loc[1];
                return sticker;
            }
        }



        return null;
    }

    /** Drag state the drag layer keeps here between touch events. */
    public StickerView lastDropTarget;
}
