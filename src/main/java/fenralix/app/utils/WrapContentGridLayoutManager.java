/*
 * Grid layout manager for RecyclerView that turns off predictive item animations and keeps an
 * IndexOutOfBoundsException raised while laying out children from propagating.
 */
package fenralix.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentGridLayoutManager extends GridLayoutManager {
    public WrapContentGridLayoutManager(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    /**
     * Always returns false: predictive item animations are off.
     */
    @Override public boolean supportsPredictiveItemAnimations() { return false; }

    /**
     * An IndexOutOfBoundsException thrown by the parent layout pass is logged under the tag "TAG"
     * and swallowed, so the pass ends without rethrowing.
     */
    @Override public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("TAG", "meet a IOOBE in RecyclerView");
        }
    }
}
