package dragdrop;

import android.graphics.Rect;

/** A drop target of the case editor. */
public interface CaseDropTarget {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();

    default boolean acceptDrop(DragSource2 source, int x, int y, int xOffset, int yOffset, CaseDragView dragView, Object dragInfo) {
        return true;
    }

    default void onDrop(DragSource2 source, int x, int y, int xOffset, int yOffset, CaseDragView dragView, Object dragInfo) {
    }

    default void onDragEnter(DragSource2 source, int x, int y, int xOffset, int yOffset, CaseDragView dragView, Object dragInfo) {
    }

    default void onDragOver(DragSource2 source, int x, int y, int xOffset, int yOffset, CaseDragView dragView, Object dragInfo) {
    }

    default void onDragExit(DragSource2 source, int x, int y, int xOffset, int yOffset, CaseDragView dragView, Object dragInfo) {
    }
}
