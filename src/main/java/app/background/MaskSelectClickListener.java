/*
 * Fits the selected cell's image using factor 0.67, gives it mask 1, marks pending action 2 on the
 * fragment, and re-lays out the page.
 */
package app.background;

import android.view.View;

import fenralix.app.drag.PhotoBookImageCell;

public class MaskSelectClickListener implements View.OnClickListener {

	public final PhotoBookPageFragment host;

	public MaskSelectClickListener(PhotoBookPageFragment host) {
		this.host = host;
	}

	@Override
	public void onClick(View v) {
		PhotoBookImageCell cell = host.selectedCell;
		if (cell != null) {
			host.fitItemToCell(cell, 0.67f);
			host.selectedCell.setMaskId(1);
			// This is set before layoutPage runs, so any read during that layout sees 2.
			host.pendingAction = 2;
			host.layoutPage();
		}
	}
}
