/*
 * Callback set for case editor drops, separate from DropTarget. By default every drop is accepted,
 * and enter, over, exit and drop do nothing, so a target overrides only what it needs.
 */
package dragdrop;

import android.graphics.Rect;

/** A drop target of the case editor. */
public interface CaseDropTarget {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();

    /**
     * Returns true for any source and position unless overridden.
     */
    default boolean acceptDrop(CaseDragSource source, int x, int y, int xOffset, int yOffset, CaseDragView dragView, Object dragInfo) {
        return true;
    }

    default void onDrop(CaseDragSource source, int x, int y, int xOffset, int yOffset, CaseDragView dragView, Object dragInfo) {
    }

    default void onDragEnter(CaseDragSource source, int x, int y, int xOffset, int yOffset, CaseDragView dragView, Object dragInfo) {
    }

    default void onDragOver(CaseDragSource source, int x, int y, int xOffset, int yOffset, CaseDragView dragView, Object dragInfo) {
    }

    default void onDragExit(CaseDragSource source, int x, int y, int xOffset, int yOffset, CaseDragView dragView, Object dragInfo) {
    }
}
