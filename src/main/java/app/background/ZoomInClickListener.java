/*
 * Enlarges the selected cell's image by 20% around the cell centre on each tap.
 */
package app.background;

import android.view.View;

import fenralix.app.drag.PhotoBookImageCell;

public class ZoomInClickListener implements View.OnClickListener {

	public final PhotoBookPageFragment host;

	public ZoomInClickListener(PhotoBookPageFragment host) {
		this.host = host;
	}

	@Override
	public void onClick(View v) {
		PhotoBookImageCell cell = host.selectedCell;
		if (cell != null) {
			cell.drawMatrix.set(cell.startMatrix);
			// Scaling starts from startMatrix and uses integer-halved dimensions as the pivot: a
			// 301-pixel-wide cell pivots at x = 150.
			cell.drawMatrix.postScale(1.2f, 1.2f, cell.getWidth() / 2, cell.getHeight() / 2);
			cell.clampMatrix(cell.drawMatrix);
			cell.setImageMatrix(cell.drawMatrix);
			// Committing the clamped result to startMatrix makes taps compound: two taps give 1.2
			// × 1.2 = 1.44.
			cell.startMatrix.set(cell.drawMatrix);
			cell.updateImageState();
		}
	}
}
