/*
 * Extends DraggableView; onDropResult just forwards to onDropCompleted, so overriding that one
 * method handles both calls.
 */
package dragdrop;

import android.view.View;

/** The sticker drag's source as its controller names it; told the drop result. */
public interface DropListener extends DraggableView {
    default void onDropResult(View target, boolean success) {
        onDropCompleted(target, success);
    }
}
