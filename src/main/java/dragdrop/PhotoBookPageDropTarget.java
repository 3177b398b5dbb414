/*
 * Drop target contract in which no default calls another. canDrop accepts everything, and every
 * other callback, resetPadding included, does nothing, so a target must override each event it
 * wants to react to.
 */
package dragdrop;

import android.graphics.Rect;

/** A drop target of the photo book page editor. */
public interface PhotoBookPageDropTarget {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();

    /**
     * Returns true for any payload and position, so a target that keeps this default accepts every
     * drop.
     */
    default boolean canDrop(PhotoBookPageDragSource source, int x, int y, int xOffset, int yOffset, PhotoBookPageDragView dragView, Object dragInfo) {
        return true;
    }

    default void onDragDrop(PhotoBookPageDragSource source, int x, int y, int xOffset, int yOffset, PhotoBookPageDragView dragView, Object dragInfo) {
    }

    default void onDragEnter(PhotoBookPageDragSource source, int x, int y, int xOffset, int yOffset, PhotoBookPageDragView dragView, Object dragInfo) {
    }

    default void onDragOver(PhotoBookPageDragSource source, int x, int y, int xOffset, int yOffset, PhotoBookPageDragView dragView, Object dragInfo) {
    }

    default void onDragExit(PhotoBookPageDragSource source, int x, int y, int xOffset, int yOffset, PhotoBookPageDragView dragView, Object dragInfo) {
    }

    default void resetPadding(PhotoBookPageDragSource source, int x, int y, int xOffset, int yOffset, PhotoBookPageDragView dragView, Object dragInfo) {
    }
}
