/*
 * Click handler that closes the given PhotoEditActivity by calling finish on it.
 */
package app.print;

import android.view.View;

import fenralix.app.photoprint.id.PhotoEditActivity;

public class FinishClickListener implements View.OnClickListener {
	public final PhotoEditActivity activity;

	public FinishClickListener(PhotoEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
