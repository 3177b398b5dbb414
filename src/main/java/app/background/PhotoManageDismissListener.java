/*
 * A click sets RESULT_CANCELED, with no data, on the PhotoBookPhotoManageActivity and then
 * finishes it.
 */
package app.background;

import fenralix.app.photobook.PhotoBookPhotoManageActivity;

public class PhotoManageDismissListener implements android.view.View.OnClickListener {
	public final PhotoBookPhotoManageActivity activity;

	public PhotoManageDismissListener(PhotoBookPhotoManageActivity act) {
		this.activity = act;
	}

	@Override
	public void onClick(android.view.View view) {
		activity.setResult(android.app.Activity.RESULT_CANCELED);
		activity.finish();
	}
}
