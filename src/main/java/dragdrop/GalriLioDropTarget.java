/*
 * Callback contract between a drag controller and one drop target, in which every callback except
 * the four View methods has a default, so a target overrides only what it needs. By default it
 * accepts every drop and entry and ignores exit, reset and over. Drop-time and cancel events are
 * routed into the over and enter handlers.
 */
package dragdrop;

import android.graphics.Rect;

/** A drop target of the photo book (galrilio) editor. */
public interface GalriLioDropTarget {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();

    /**
     * Returns true for any position and payload, so a target that keeps this default takes every
     * drop.
     */
    default boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        return true;
    }

    default void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    default boolean onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        return true;
    }

    default void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    default void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    default void onDragReset(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    default void onDragDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // Forwards to onDragOver, so a target that overrides only onDragOver also sees the final
        // position.
        onDragOver(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragCancel(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // Forwards to onDragEnter and discards its boolean result, since this method returns
        // nothing.
        onDragEnter(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }
}
