/*
 * Click handler that closes a PhotoBookPageManageActivity as canceled. setResult comes before
 * finish() so RESULT_CANCELED is the code its launcher receives.
 */
package app.background;

import fenralix.app.photobook.PhotoBookPageManageActivity;
import android.app.Activity;

public class CancelClickListener implements android.view.View.OnClickListener {
	public final PhotoBookPageManageActivity activity;

	public CancelClickListener(PhotoBookPageManageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(android.view.View view) {
		// The caller gets no reorder result.
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
