/*
 * Keeps the page manage activity's addedPageIndices in step with a drag list. A move reorders the
 * entry, and a confirmed removal drops it and shows the add page button again.
 */
package help;

import android.view.View;

import app.draglist.ListMoveCallback;
import fenralix.app.R;
import fenralix.app.newphotobook.PhotoBookPageManageActivity;

public class PageReorderCallback implements ListMoveCallback {

    public final PhotoBookPageManageActivity activity;

    public PageReorderCallback(PhotoBookPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        if (activity.addedPageIndices.isEmpty()) return;
        // The entry is removed and then inserted: moving 0 to 2 in [a, b, c] gives [b, c, a].
        Integer item = activity.addedPageIndices.remove(fromPosition);
        activity.addedPageIndices.add(toPosition, item);
    }

    @Override
    public void onItemRemoved(boolean removed, int position) {
        if (activity.addedPageIndices.isEmpty()) return;
        if (removed) {
            activity.findViewById(R.id.btnAddPage).setVisibility(View.VISIBLE);
            activity.addedPageIndices.remove(position);
        }
    }
}
