/*
 * Adapts the drag list's callbacks to the activity: moveItem mirrors each move in activity.photos,
 * and a settled drop needs no extra work.
 */
package app.calendar.theme;

import app.draglist.ListMoveCallback;
import app.model.PlacedImage;
import fenralix.app.calendar.CalendarPhotoManageActivity;

/**
 * Keeps the activity's photos list in the order of the draggable grid.
 */
public class RearrangeListener implements ListMoveCallback {
    public final CalendarPhotoManageActivity activity;

    public RearrangeListener(CalendarPhotoManageActivity activity) {
        this.activity = activity;
    }

    public void moveItem(int fromIndex, int toIndex) {
        // toIndex counts after the removal: moving 0 to 2 in [a, b, c] gives [b, c, a].
        PlacedImage item = activity.photos.remove(fromIndex);
        activity.photos.add(toIndex, item);
    }

    public void onItemSettled(boolean moved, int adapterPos) {
    }
}
