/*
 * Click handler that rotates the page's selected image by 90 degrees, and does nothing when no
 * cell is selected.
 */
package app.dravelin.ui;

import android.view.View;

import fenralix.app.dravelin.DraveLinPageFragment;

public class RotateRightClickListener implements View.OnClickListener{
	public final DraveLinPageFragment page;
	
	public RotateRightClickListener(DraveLinPageFragment pageFrg) {
		page = pageFrg;
	}
	
	@Override
	public void onClick(View v) {
		if(page.selectedCell != null) {
			page.rotateSelectedImage(90);
		}
	}
}
