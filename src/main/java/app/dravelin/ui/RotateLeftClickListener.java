/*
 * Click handler that rotates the page's selected image by 270 degrees, and does nothing when no
 * cell is selected.
 */
package app.dravelin.ui;

import android.view.View;

import fenralix.app.dravelin.DraveLinPageFragment;

public class RotateLeftClickListener implements View.OnClickListener{
	public final DraveLinPageFragment page;

	public RotateLeftClickListener(DraveLinPageFragment pageFrg) {
		page = pageFrg;
	}
	
	@Override
	public void onClick(View v) {
		if(page.selectedCell != null) {
			page.rotateSelectedImage(270);
		}
	}
}
