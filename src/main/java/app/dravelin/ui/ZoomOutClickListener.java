/*
 * Click handler that zooms the selected image out by 0.8 around the cell's centre, from the last
 * saved matrix. It stops early when the displayed image is already no larger than the cell in
 * either dimension.
 */
package app.dravelin.ui;

import android.graphics.Matrix;
import android.view.View;

import fenralix.app.dravelin.DraveLinPageFragment;

public class ZoomOutClickListener implements View.OnClickListener{
	public final DraveLinPageFragment page;
	
	public ZoomOutClickListener(DraveLinPageFragment pageFrg) {
		page = pageFrg;
	}
	
	@Override
	public void onClick(View v) {
		if(page.selectedCell != null) {
			float m[] = new float[9];
			page.selectedCell.imageMatrix.getValues(m);
			// Displayed size is the intrinsic size times the matrix scale, truncated to a whole
			// number. For example, width 1000 at scale 0.5 gives 500; in a 600-wide cell the click
			// returns without zooming.
			float mxScaleX = (int) (page.selectedCell.imageWidth * m[Matrix.MSCALE_X]);
			float mxScaleY = (int) (page.selectedCell.imageHeight * m[Matrix.MSCALE_Y]);
			if(mxScaleX <= page.selectedCell.getWidth() || mxScaleY <=  page.selectedCell.getHeight()) {
				return;
			}
			
			page.selectedCell.imageMatrix.set(page.selectedCell.savedMatrix); 
			page.selectedCell.imageMatrix.postScale(0.8f, 0.8f, page.selectedCell.getWidth()/2, page.selectedCell.getHeight() / 2);
			// Constraining, applying and then saving keeps savedMatrix equal to what is shown, so
			// the next zoom starts from this state.
			page.selectedCell.constrainMatrix(page.selectedCell.imageMatrix);
			page.selectedCell.setImageMatrix(page.selectedCell.imageMatrix);
			page.selectedCell.savedMatrix.set(page.selectedCell.imageMatrix);
			
			page.selectedCell.updatePageState();
		}
	}
}
