/*
 * Drag source contract extending DragSource: allowDrag simply answers canDrag, drops are accepted,
 * and target highlighting is ignored by default.
 */
package dragdrop;

import android.view.View;

/** The instagram book editor's drag source. */
public interface InstagramBookDragSource extends DragSource {
    default boolean allowDrag() {
        return canDrag();
    }

    default boolean acceptsDrop() {
        return true;
    }

    default void onTargetSelected(View target, boolean targeted) {
    }
}
