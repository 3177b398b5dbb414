/*
 * The defaults mark every view draggable and ignore the drop result.
 */
package dragdrop;

import android.view.View;

/** The sticker editor's drag source. */
public interface DraggableView {
    default boolean isDraggable() {
        return true;
    }

    default void onDropCompleted(View target, boolean success) {
    }
}
