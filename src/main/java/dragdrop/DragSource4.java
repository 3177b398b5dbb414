package dragdrop;

import android.graphics.Rect;

/** A drop target of the output editor. */
public interface DragSource4 {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();

    default void onDragEnter(DropTarget3 source, int x, int y, int xOffset, int yOffset, DragObjectInfo dragView, Object dragInfo) {
    }

    default void onDragOver(DropTarget3 source, int x, int y, int xOffset, int yOffset, DragObjectInfo dragView, Object dragInfo) {
    }

    default void onDragExit(DropTarget3 source, int x, int y, int xOffset, int yOffset, DragObjectInfo dragView, Object dragInfo) {
    }

    default boolean onDragDrop(DropTarget3 source, int x, int y, int xOffset, int yOffset, DragObjectInfo dragView, Object dragInfo) {
        return true;
    }

    default void onDragEnd(DropTarget3 source, int x, int y, int xOffset, int yOffset, DragObjectInfo dragView, Object dragInfo) {
    }

    default boolean onDrop(DropTarget3 source, int x, int y, int xOffset, int yOffset, DragObjectInfo dragView, Object dragInfo) {
        return onDragDrop(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragEnded(DropTarget3 source, int x, int y, int xOffset, int yOffset, DragObjectInfo dragView, Object dragInfo) {
        onDragEnd(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }
}
