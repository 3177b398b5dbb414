/*
 * GridLayoutManager whose child layout catches any Exception from the superclass and logs its
 * message instead of letting it crash the app; that layout pass is then left unfinished. Both
 * constructors simply forward to GridLayoutManager.
 */
package fenralix.app.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public WrapContentGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        }catch (Exception e){
            Log.e("WrapContentGridLayout", "IndexOutOfBoundsException in RecyclerView happens, error: " + e.getMessage());
        }
    }
}
