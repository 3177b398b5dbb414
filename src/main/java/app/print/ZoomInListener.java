/*
 * Zooms the edit cell in by 1.2 about its centre on each click.
 */
package app.print;

import android.graphics.Matrix;
import android.view.View;

import fenralix.app.drag.PrintPhotoImageCell;
import fenralix.app.photoprint.id.PhotoEditActivity;

public class ZoomInListener implements View.OnClickListener {
	public final PhotoEditActivity activity;

	public ZoomInListener(PhotoEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Scales about the cell's centre, then lets the cell keep the image inside its limits.
		PrintPhotoImageCell cell = activity.photoCell;
		Matrix matrix = cell.mMatrix;
		// Each click starts from the saved matrix and saves the result at the end, so steps
		// compound: 1.0, then 1.2, then 1.44.
		matrix.set(cell.mSavedMatrix);
		matrix.postScale(1.2f, 1.2f, cell.getWidth() / 2f, cell.getHeight() / 2f);
		// The stored step is the constrained matrix, so a limit hit here is not undone by the next
		// click.
		cell.constrainMatrix(matrix);
		cell.setImageMatrix(matrix);
		cell.mSavedMatrix.set(matrix);
	}
}
