/*
 * Drop target contract with no acceptance check: every callback has a do-nothing default, onDrop
 * answers with onDragDrop's result, and onDragEnded forwards to onDragEnd.
 */
package dragdrop;

import android.graphics.Rect;

/** A drop target of the output editor. */
public interface OutputDropTarget {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();

    default void onDragEnter(OutputDragSource source, int x, int y, int xOffset, int yOffset, OutputDragView dragView, Object dragInfo) {
    }

    default void onDragOver(OutputDragSource source, int x, int y, int xOffset, int yOffset, OutputDragView dragView, Object dragInfo) {
    }

    default void onDragExit(OutputDragSource source, int x, int y, int xOffset, int yOffset, OutputDragView dragView, Object dragInfo) {
    }

    /**
     * Reports the drop as taken by default, so onDrop returns true unless this is overridden.
     */
    default boolean onDragDrop(OutputDragSource source, int x, int y, int xOffset, int yOffset, OutputDragView dragView, Object dragInfo) {
        return true;
    }

    default void onDragEnd(OutputDragSource source, int x, int y, int xOffset, int yOffset, OutputDragView dragView, Object dragInfo) {
    }

    /**
     * Only a second name for onDragDrop; overriding this one instead bypasses onDragDrop entirely.
     */
    default boolean onDrop(OutputDragSource source, int x, int y, int xOffset, int yOffset, OutputDragView dragView, Object dragInfo) {
        return onDragDrop(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    /**
     * Forwards to onDragEnd, so a target needs to override only one of the two names.
     */
    default void onDragEnded(OutputDragSource source, int x, int y, int xOffset, int yOffset, OutputDragView dragView, Object dragInfo) {
        onDragEnd(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }
}
