/*
 * Click handler that enlarges the selected image by 20 percent around the cell's center.
 */
package app.cydavan.download;

import android.view.View;

import fenralix.app.drag.CydaVanImageCell;
import fenralix.app.cydavan.CydaVanEditActivity;

public class ZoomInClickListener implements View.OnClickListener {
    public final CydaVanEditActivity activity;

	public ZoomInClickListener(CydaVanEditActivity act) {
        activity = act;

    }
    @Override
    public void onClick(View view) {
		CydaVanImageCell cell = activity.selectedCell;
		if(cell != null) {
			// Starting from savedMatrix and writing the result back makes clicks compound, e.g.
			// two clicks give 1.44 before clampMatrix limits it; the center uses integer division.
			cell.imageMatrix.set(cell.savedMatrix);
			cell.imageMatrix.postScale(1.2f, 1.2f, cell.getWidth() / 2, cell.getHeight() / 2);
			cell.clampMatrix(cell.imageMatrix);
			cell.setImageMatrix(cell.imageMatrix);
			cell.savedMatrix.set(cell.imageMatrix);
		}
    }
}
