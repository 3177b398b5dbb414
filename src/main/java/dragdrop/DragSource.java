/*
 * The defaults let every drag start and ignore both the drop result and the drag-start notice.
 */
package dragdrop;

import android.view.View;

/** A view a drag can start from; told when the drag it started ends. */
public interface DragSource {
    default boolean canDrag() {
        return true;
    }

    default void onDropCompleted(View target, boolean success) {
    }

    default void onDragStart(View source, boolean dragStarted) {
    }
}
