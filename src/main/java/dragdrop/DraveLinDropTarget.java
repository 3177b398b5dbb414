/*
 * Drop target callbacks under two sets of names. The enter, over and exit calls a controller makes
 * forward to onDragEntered, onDragMoved and onDragExited, which an implementer overrides. Drop
 * acceptance and the end of a drag exist only under their own names, onDropAccepted and
 * onDragEnded.
 */
package dragdrop;

import android.graphics.Rect;

/** A drop target of the travel book editor. */
public interface DraveLinDropTarget {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();

    default void onDragEntered(DraveLinDragSource source, int x, int y, int xOffset, int yOffset, DraveLinDragView dragView, Object dragInfo) {
    }

    default void onDragMoved(DraveLinDragSource source, int x, int y, int xOffset, int yOffset, DraveLinDragView dragView, Object dragInfo) {
    }

    default void onDragExited(DraveLinDragSource source, int x, int y, int xOffset, int yOffset, DraveLinDragView dragView, Object dragInfo) {
    }

    /**
     * Accepts every drop unless overridden.
     */
    default boolean onDropAccepted(DraveLinDragSource source, int x, int y, int xOffset, int yOffset, DraveLinDragView dragView, Object dragInfo) {
        return true;
    }

    default void onDragEnded(DraveLinDragSource source, int x, int y, int xOffset, int yOffset, DraveLinDragView dragView, Object dragInfo) {
    }

    default void onDragEnter(DraveLinDragSource source, int x, int y, int xOffset, int yOffset, DraveLinDragView dragView, Object dragInfo) {
        // Forwarding keeps one behaviour whichever name a caller uses; overriding onDragEnter
        // itself bypasses onDragEntered.
        onDragEntered(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragOver(DraveLinDragSource source, int x, int y, int xOffset, int yOffset, DraveLinDragView dragView, Object dragInfo) {
        onDragMoved(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragExit(DraveLinDragSource source, int x, int y, int xOffset, int yOffset, DraveLinDragView dragView, Object dragInfo) {
        onDragExited(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }
}
