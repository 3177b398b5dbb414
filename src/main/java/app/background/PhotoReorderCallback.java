/*
 * Applies drag moves to the activity's pageOrder list. The entry at fromIndex is taken out and
 * inserted at toIndex, so moving from 0 to 2 in [0,1,2,3] gives [1,2,0,3].
 */
package app.background;

import fenralix.app.photobook.PhotoBookPageManageActivity;

import app.draglist.ListMoveCallback;

public class PhotoReorderCallback implements ListMoveCallback {
	public final PhotoBookPageManageActivity activity;

	public PhotoReorderCallback(PhotoBookPageManageActivity act) {
		this.activity = act;
	}

	@Override
	public void moveItem(int fromIndex, int toIndex) {
		Integer pageNo = activity.pageOrder.remove(fromIndex);
		activity.pageOrder.add(toIndex, pageNo);
	}

	@Override
	public void onItemSettled(boolean moved, int adapterPos) {
	}
}
