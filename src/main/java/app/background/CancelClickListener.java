package app.background;

import fenralix.app.photobook.PhotoBookPageManageActivity;

public class CancelClickListener implements android.view.View.OnClickListener {
	public final PhotoBookPageManageActivity activity;

	public CancelClickListener(PhotoBookPageManageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(android.view.View view) {
		// 0 is RESULT_CANCELED, so the caller gets no reorder result.
		activity.setResult(0);
		activity.finish();
	}
}
