package dragdrop;

import android.graphics.Rect;

/** A drop target of the photo book editor. */
public interface DropTarget2 {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();

    default boolean acceptDrop(DragSource3 source, int x, int y, int xOffset, int yOffset, DragInfo2 dragView, Object dragInfo) {
        return true;
    }

    default void onDragDrop(DragSource3 source, int x, int y, int xOffset, int yOffset, DragInfo2 dragView, Object dragInfo) {
    }

    default void onDragStarted(DragSource3 source, int x, int y, int xOffset, int yOffset, DragInfo2 dragView, Object dragInfo) {
    }

    default void onDragMoved(DragSource3 source, int x, int y, int xOffset, int yOffset, DragInfo2 dragView, Object dragInfo) {
    }

    default void onDragEnded(DragSource3 source, int x, int y, int xOffset, int yOffset, DragInfo2 dragView, Object dragInfo) {
    }

    default void onDragEnter(DragSource3 source, int x, int y, int xOffset, int yOffset, DragInfo2 dragView, Object dragInfo) {
        onDragStarted(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragOver(DragSource3 source, int x, int y, int xOffset, int yOffset, DragInfo2 dragView, Object dragInfo) {
        onDragMoved(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragExit(DragSource3 source, int x, int y, int xOffset, int yOffset, DragInfo2 dragView, Object dragInfo) {
    }

    default boolean onDrop(DragSource3 source, int x, int y, int xOffset, int yOffset, DragInfo2 dragView, Object dragInfo) {
        if (!acceptDrop(source, x, y, xOffset, yOffset, dragView, dragInfo)) {
            return false;
        }
        onDragDrop(source, x, y, xOffset, yOffset, dragView, dragInfo);
        return true;
    }
}
