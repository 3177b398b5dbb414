/*
 * Handles taps on page-type-0 thumbnails. Unless itemState is 2 and the selected theme's offsetY
 * is nonzero, it stores the 1-based tag as selectedIndex and dismisses the dialog.
 */
package app.background;

import android.view.View;

public class ThemeItemClickListener implements View.OnClickListener
{
	public final BackgroundDialog dialog;

	public ThemeItemClickListener(BackgroundDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		if ((this.dialog.itemState != 2) || (this.dialog.selectedItem.offsetY == 0)) {
			this.dialog.selectedIndex = ((Integer) view.getTag());
			this.dialog.dismiss();
		}
	}
}
