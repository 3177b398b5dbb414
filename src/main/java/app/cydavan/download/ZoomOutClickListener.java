/*
 * Click handler that shrinks the selected image by 20 percent around the cell's center.
 */
package app.cydavan.download;

import android.view.View;

import fenralix.app.drag.CydaVanImageCell;
import fenralix.app.cydavan.CydaVanEditActivity;

public class ZoomOutClickListener implements View.OnClickListener {
    public final CydaVanEditActivity activity;

	public ZoomOutClickListener(CydaVanEditActivity act) {
        activity = act;

    }
    @Override
    public void onClick(View view) {
		CydaVanImageCell cell = activity.selectedCell;
		if(cell != null) {
			// Starting from savedMatrix and writing the result back makes clicks compound, e.g.
			// two clicks give 0.64 before clampMatrix limits it; the center uses integer division.
			cell.imageMatrix.set(cell.savedMatrix);
			cell.imageMatrix.postScale(0.8f, 0.8f, cell.getWidth() / 2, cell.getHeight() / 2);
			cell.clampMatrix(cell.imageMatrix);
			cell.setImageMatrix(cell.imageMatrix);
			cell.savedMatrix.set(cell.imageMatrix);
		}
    }
}
