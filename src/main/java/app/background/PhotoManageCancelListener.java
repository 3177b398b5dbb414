/*
 * Ends a PhotoBookPhotoManageActivity with RESULT_CANCELED and no result Intent. The result is set
 * before finish() so the launcher receives it.
 */
package app.background;

import fenralix.app.photobook.PhotoBookPhotoManageActivity;
import android.app.Activity;

public class PhotoManageCancelListener implements android.view.View.OnClickListener {
	public final PhotoBookPhotoManageActivity activity;

	public PhotoManageCancelListener(PhotoBookPhotoManageActivity act) {
		this.activity = act;
	}

	@Override
	public void onClick(android.view.View view) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
