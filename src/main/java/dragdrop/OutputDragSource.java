/*
 * Drag source contract with drops enabled by default; onTargetSelected forwards to
 * onDragVisibilityChanged, so overriding either hook sees target changes.
 */
package dragdrop;

import android.view.View;

/** The output editor's drag source; told which target the drag is over. */
public interface OutputDragSource {
    default boolean isDropEnabled() {
        return true;
    }

    default void onDragVisibilityChanged(View target, boolean visible) {
    }

    default void onTargetSelected(View target, boolean selected) {
        onDragVisibilityChanged(target, selected);
    }
}
