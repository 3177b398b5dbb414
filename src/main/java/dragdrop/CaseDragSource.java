/*
 * The defaults allow every drag and ignore the drop result; implementers override either one.
 */
package dragdrop;

import android.view.View;

/** The case editor's drag source. */
public interface CaseDragSource {
    default boolean allowDrag() {
        return true;
    }

    default void onDropCompleted(View target, boolean success) {
    }
}
