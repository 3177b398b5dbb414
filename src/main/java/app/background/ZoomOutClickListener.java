/*
 * Click handler for a zoom-out button that rescales the page fragment's selected cell; it does
 * nothing when no cell is selected.
 */
package app.background;

import android.view.View;

import fenralix.app.drag.PhotoBookImageCell;

/**
 * Zooms the selected cell's photo out by 0.8x around the cell centre, from the last committed
 * matrix; the clamp keeps the photo covering the cell.
 */
public class ZoomOutClickListener implements View.OnClickListener {

	public final PhotoBookPageFragment host;

	public ZoomOutClickListener(PhotoBookPageFragment host) {
		this.host = host;
	}

	@Override
	public void onClick(View v) {
		PhotoBookImageCell cell = host.selectedCell;
		if (cell != null) {
			// Starts from startMatrix, so each click scales once more by 0.8; two clicks give 0.64
			// of the committed scale before clamping.
			cell.drawMatrix.set(cell.startMatrix);
			cell.drawMatrix.postScale(0.8f, 0.8f, cell.getWidth() / 2, cell.getHeight() / 2);
			cell.clampMatrix(cell.drawMatrix);
			cell.setImageMatrix(cell.drawMatrix);
			// Committing the clamped result makes it the base for the next zoom or drag.
			cell.startMatrix.set(cell.drawMatrix);
			cell.updateImageState();
		}
	}
}
