/*
 * Drop target contract whose defaults chain into one another: enter runs onDragStarted, over runs
 * onDragMoved, and onDrop gates onDragDrop behind acceptDrop. A target can override either the
 * short names or the chained ones. Exit and ended stand alone and do nothing by default.
 */
package dragdrop;

import android.graphics.Rect;

/** A drop target of the photo book editor. */
public interface NewPhotoBookDropTarget {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();

    /**
     * Accepts everything by default, so onDrop returns true unless a target overrides this.
     */
    default boolean acceptDrop(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragView, Object dragInfo) {
        return true;
    }

    default void onDragDrop(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragView, Object dragInfo) {
    }

    default void onDragStarted(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragView, Object dragInfo) {
    }

    default void onDragMoved(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragView, Object dragInfo) {
    }

    default void onDragEnded(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragView, Object dragInfo) {
    }

    default void onDragEnter(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragView, Object dragInfo) {
        onDragStarted(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragOver(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragView, Object dragInfo) {
        onDragMoved(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragExit(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragView, Object dragInfo) {
    }

    /**
     * When acceptDrop refuses, returns false without calling onDragDrop; otherwise delivers the
     * drop and returns true, telling the caller the target took it.
     */
    default boolean onDrop(NewPhotoBookDragSource source, int x, int y, int xOffset, int yOffset, NewPhotoBookDragView dragView, Object dragInfo) {
        if (!acceptDrop(source, x, y, xOffset, yOffset, dragView, dragInfo)) {
            return false;
        }
        onDragDrop(source, x, y, xOffset, yOffset, dragView, dragInfo);
        return true;
    }
}
