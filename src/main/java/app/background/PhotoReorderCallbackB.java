/*
 * Keeps the activity's photos list in step with drag moves. onItemSettled does nothing.
 */
package app.background;

import app.model.PlacedImage;

import fenralix.app.photobook.PhotoBookPhotoManageActivity;

import app.draglist.ListMoveCallback;

public class PhotoReorderCallbackB implements ListMoveCallback {
	public final PhotoBookPhotoManageActivity activity;

	public PhotoReorderCallbackB(PhotoBookPhotoManageActivity act) {
		this.activity = act;
	}

	@Override
	public void moveItem(int fromIndex, int toIndex) {
		// remove takes the item by position, and toIndex counts in the shortened list. For
		// example, moving index 3 to 1 in [a,b,c,d] gives [a,d,b,c].
		PlacedImage item = activity.photos.remove(fromIndex);
		activity.photos.add(toIndex, item);
	}

	@Override
	public void onItemSettled(boolean moved, int adapterPos) {
	}
}
