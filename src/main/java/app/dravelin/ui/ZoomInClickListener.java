/*
 * Click handler that zooms the selected image in by 1.2 around the cell's centre, keeps the result
 * within the cell's limits, then commits it to savedMatrix and the page state.
 */
package app.dravelin.ui;

import android.view.View;

import fenralix.app.dravelin.DraveLinPageFragment;

public class ZoomInClickListener implements View.OnClickListener{
	public final DraveLinPageFragment page;
	
	public ZoomInClickListener(DraveLinPageFragment pageFrg) {
		page = pageFrg;
	}
	
	@Override
	public void onClick(View v) {
		if(page.selectedCell != null) {
			// Starting from savedMatrix makes taps compound: two taps take scale 1.0 to 1.44
			// before constrainMatrix adjusts it.
			page.selectedCell.imageMatrix.set(page.selectedCell.savedMatrix);
			page.selectedCell.imageMatrix.postScale(1.2f, 1.2f, page.selectedCell.getWidth()/2, page.selectedCell.getHeight() / 2);
			page.selectedCell.constrainMatrix(page.selectedCell.imageMatrix);
			page.selectedCell.setImageMatrix(page.selectedCell.imageMatrix);
			page.selectedCell.savedMatrix.set(page.selectedCell.imageMatrix);
			page.selectedCell.updatePageState();
		}
	}
}
