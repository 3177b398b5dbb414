package dragdrop;

import android.view.View;

/** The case editor's drag source. */
public interface DragSource2 {
    default boolean allowDrag() {
        return true;
    }

    default void onDropCompleted(View target, boolean success) {
    }
}
