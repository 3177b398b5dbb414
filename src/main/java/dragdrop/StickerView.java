/*
 * Drop target contract for DraggableView sources and DragShadow views in which three callbacks are
 * aliases: canDrop answers with acceptDrop, onDragDrop runs onDrop, and resetPadding runs
 * onDragExit. A target therefore overrides the base method, and both names then behave alike. All
 * base methods accept or do nothing by default.
 */
package dragdrop;

import android.graphics.Rect;

/** A drop target of the sticker editor. */
public interface StickerView {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();

    /**
     * Accepts every drop by default, and canDrop inherits that answer.
     */
    default boolean acceptDrop(DraggableView source, int x, int y, int xOffset, int yOffset, DragShadow dragView, Object dragInfo) {
        return true;
    }

    default void onDrop(DraggableView source, int x, int y, int xOffset, int yOffset, DragShadow dragView, Object dragInfo) {
    }

    default void onDragEnter(DraggableView source, int x, int y, int xOffset, int yOffset, DragShadow dragView, Object dragInfo) {
    }

    default void onDragEnd(DraggableView source, int x, int y, int xOffset, int yOffset, DragShadow dragView, Object dragInfo) {
    }

    default void onDragExit(DraggableView source, int x, int y, int xOffset, int yOffset, DragShadow dragView, Object dragInfo) {
    }

    default void onDragOver(DraggableView source, int x, int y, int xOffset, int yOffset, DragShadow dragView, Object dragInfo) {
    }

    /**
     * Treats a reset as an exit, so exit cleanup also runs when the target is reset.
     */
    default void resetPadding(DraggableView source, int x, int y, int xOffset, int yOffset, DragShadow dragView, Object dragInfo) {
        onDragExit(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    /**
     * Overriding canDrop alone leaves acceptDrop returning true, so callers asking the two methods
     * would get different answers.
     */
    default boolean canDrop(DraggableView source, int x, int y, int xOffset, int yOffset, DragShadow dragView, Object dragInfo) {
        return acceptDrop(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    default void onDragDrop(DraggableView source, int x, int y, int xOffset, int yOffset, DragShadow dragView, Object dragInfo) {
        onDrop(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }
}
