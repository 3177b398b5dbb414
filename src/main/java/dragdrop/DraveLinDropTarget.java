package dragdrop;

import android.graphics.Rect;

/** A drop target of the travel book editor. */
public interface DraveLinDropTarget {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();

    default void onDragEntered(DragTarget source, int x, int y, int xOffset, int yOffset, DragOperation dragView, Object dragInfo) {
    }

    default void onDragMoved(DragTarget source, int x, int y, int xOffset, int yOffset, DragOperation dragView, Object dragInfo) {
    }

    default void onDragExited(DragTarget source, int x, int y, int xOffset, int yOffset, DragOperation dragView, Object dragInfo) {
    }

    default boolean onDropAccepted(DragTarget source, int x, int y, int xOffset, int yOffset, DragOperation dragView, Object dragInfo) {
        return true;
    }

    default void onDragEnded(DragTarget source, int x, int y, int xOffset, int yOffset, DragOperation dragView, Object dragInfo) {
    }

    default void onDragEnter(DragTarget source, int x, int y, int xOffset, int yOffset, DragOperation dragView, Object dragInfo) {
        onDragEntered(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragOver(DragTarget source, int x, int y, int xOffset, int yOffset, DragOperation dragView, Object dragInfo) {
        onDragMoved(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragExit(DragTarget source, int x, int y, int xOffset, int yOffset, DragOperation dragView, Object dragInfo) {
        onDragExited(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }
}
