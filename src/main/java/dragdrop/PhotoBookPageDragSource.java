/*
 * Drag source contract that allows dragging by default and ignores the drop result unless
 * onDropResult is overridden.
 */
package dragdrop;

import android.view.View;

/** The photo book page editor's drag source; told the drop result. */
public interface PhotoBookPageDragSource {
    default boolean isDragEnabled() {
        return true;
    }

    default void onDropResult(View target, boolean success) {
    }
}
