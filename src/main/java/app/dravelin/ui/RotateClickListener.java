/*
 * Click handler for the page's selected image cell; it does nothing when no cell is selected. If
 * the cell's mode is nonzero, it rotates by 360 minus mode plus the image's EXIF rotation.
 * Otherwise it refits the image to the cell and saves the resulting matrix and page state.
 */
package app.dravelin.ui;

import android.view.View;

import fenralix.app.dravelin.DraveLinPageFragment;

import app.render.AppUtils;

public class RotateClickListener implements View.OnClickListener{
	public final DraveLinPageFragment page;
	
	public RotateClickListener(DraveLinPageFragment pageFrg) {
		page = pageFrg;
	}
	
	@Override
	public void onClick(View v) {
		if(page.selectedCell != null) {
			if(page.selectedCell.mode != 0) {
				int rotateDegree = AppUtils.getExifRotation(page.selectedCell.pageState.imagePath);
				// For example, mode 90 with EXIF 0 rotates by 270, and mode 90 with EXIF 90
				// rotates by 360.
				page.rotateSelectedImage(360 - page.selectedCell.mode + rotateDegree);
			}
			else {
				page.selectedCell.setImageMatrix(page.selectedCell.imageMatrix);
				page.selectedCell.fitImageToView();
				page.selectedCell.savedMatrix.set(page.selectedCell.imageMatrix);
				page.selectedCell.updatePageState();
			}
		}	
	}
}
