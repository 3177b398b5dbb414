/*
 * Drop target callbacks in two overload sets, chosen by the declared type of the source argument.
 * Calls with a DragSource reach the plain defaults, and calls with an InstagramBookDragSource
 * reach defaults that forward to the named methods. Java picks the overload at compile time, so
 * the caller's variable type, not the object, decides which set runs.
 */
package dragdrop;

import android.graphics.Rect;

/**
 * A drop target of the calendar and instagram book editors. The instagram book cells answer
 * under their own names (onDragEntered, ...), which the calls with their source type reach.
 */
public interface DropTarget {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();

    /**
     * Accepts every drop from a DragSource unless overridden.
     */
    default boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        return true;
    }

    default void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    default void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    default void onDragMove(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    default void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // Over calls are routed to onDragMove, so a target can override onDragMove alone and still
        // see every movement.
        onDragMove(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    /**
     * Does nothing by default, as does onDragStart below.
     */
    default void resetPadding(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    default void onDragStart(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    default void onDragEntered(InstagramBookDragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    default void onDragMoved(InstagramBookDragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    default void onDragExited(InstagramBookDragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    default void onDropAccepted(InstagramBookDragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    /**
     * Its result is what acceptDrop returns for this source type; the default true accepts.
     */
    default boolean onDragEnded(InstagramBookDragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        return true;
    }

    default boolean acceptDrop(InstagramBookDragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // Acceptance is decided by onDragEnded, so overriding onDragEnded to return false refuses
        // the drop.
        return onDragEnded(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDrop(InstagramBookDragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // The drop itself is handed to onDropAccepted.
        onDropAccepted(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragEnter(InstagramBookDragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // Enter, over and exit forward to onDragEntered, onDragMoved and onDragExited in turn.
        onDragEntered(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragOver(InstagramBookDragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        onDragMoved(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragExit(InstagramBookDragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        onDragExited(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }
}
