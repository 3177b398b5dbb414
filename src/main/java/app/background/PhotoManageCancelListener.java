package app.background;

import fenralix.app.photobook.PhotoBookPhotoManageActivity;

public class PhotoManageCancelListener implements android.view.View.OnClickListener {
	public final PhotoBookPhotoManageActivity activity;

	public PhotoManageCancelListener(PhotoBookPhotoManageActivity act) {
		this.activity = act;
	}

	@Override
	public void onClick(android.view.View view) {
		// 0 is RESULT_CANCELED.
		activity.setResult(0);
		activity.finish();
	}
}
