/*
 * Resets the ID photo being edited: clears the cell's matrix, reloads the photo the activity
 * received, and fits it to the cell again.
 */
package app.print;

import android.view.View;

import fenralix.app.photoprint.id.PhotoEditActivity;

public class FormatButtonListener implements View.OnClickListener {
	public final PhotoEditActivity activity;

	public FormatButtonListener(PhotoEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Drops the edits: reloads the photo as it came in and fits it to the cell again.
		activity.photoCell.mMatrix.reset();
		activity.photoCell.setImageFile(activity.photoInfo);
		activity.photoCell.fitImage();
	}
}
