/*
 * The defaults accept every drop and ignore selection changes; onTargetSelected gets a target and
 * whether it is selected.
 */
package dragdrop;

import android.view.View;

/** The travel book editor's drag source; told which target the drag is over. */
public interface DraveLinDragSource {
    default boolean acceptsDrop() {
        return true;
    }

    default void onTargetSelected(View target, boolean selected) {
    }
}
