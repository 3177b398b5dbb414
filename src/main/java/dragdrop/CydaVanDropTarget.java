/*
 * Extends CaseDropTarget and only repeats its four view methods, so it inherits every drop default
 * unchanged.
 */
package dragdrop;

import android.graphics.Rect;

/** A drop target of the case editor, as its controller names it. */
public interface CydaVanDropTarget extends CaseDropTarget {
    // Implemented by the View each target is.
    void getHitRect(Rect outRect);

    void getLocationOnScreen(int[] outLocation);

    int getLeft();

    int getTop();
}
