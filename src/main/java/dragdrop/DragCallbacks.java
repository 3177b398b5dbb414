package dragdrop;

import android.graphics.Rect;

/** A drop target of the photo book page editor. */
public interface DragCallbacks {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();

    default boolean canDrop(DragTarget2 source, int x, int y, int xOffset, int yOffset, DragState dragView, Object dragInfo) {
        return true;
    }

    default void onDragDrop(DragTarget2 source, int x, int y, int xOffset, int yOffset, DragState dragView, Object dragInfo) {
    }

    default void onDragEnter(DragTarget2 source, int x, int y, int xOffset, int yOffset, DragState dragView, Object dragInfo) {
    }

    default void onDragOver(DragTarget2 source, int x, int y, int xOffset, int yOffset, DragState dragView, Object dragInfo) {
    }

    default void onDragExit(DragTarget2 source, int x, int y, int xOffset, int yOffset, DragState dragView, Object dragInfo) {
    }

    default void resetPadding(DragTarget2 source, int x, int y, int xOffset, int yOffset, DragState dragView, Object dragInfo) {
    }
}
