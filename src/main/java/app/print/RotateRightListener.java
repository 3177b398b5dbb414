/*
 * Rotates the photo in the edit screen by passing 90 to the activity's rotate on every click.
 */
package app.print;

import android.view.View;

import fenralix.app.photoprint.id.PhotoEditActivity;

public class RotateRightListener implements View.OnClickListener {
	public final PhotoEditActivity activity;

	public RotateRightListener(PhotoEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.rotate(90);
	}
}
