/*
 * Drag source contract that allows dragging by default; onTargetSelected forwards to
 * onDragStateChanged, so overriding either hook sees target changes.
 */
package dragdrop;

import android.view.View;

/** The photo book editor's drag source; told which target the drag is over. */
public interface NewPhotoBookDragSource {
    default boolean canDrag() {
        return true;
    }

    default void onDragStateChanged(View target, boolean selected) {
    }

    default void onTargetSelected(View target, boolean selected) {
        onDragStateChanged(target, selected);
    }
}
