/*
 * Handles taps on thumbnails for page types other than 0, whose tag is a 0-based themeItems index.
 * Items with columns 2 and nonzero offsetY are ignored; otherwise the index, suffix and columns
 * are stored and the dialog is dismissed.
 */
package app.background;

import android.view.View;

public class BackgroundItemClickListener implements View.OnClickListener
{
	public final BackgroundDialog dialog;

	public BackgroundItemClickListener(BackgroundDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		int index = ((Integer) view.getTag()).intValue();
		if ((this.dialog.themeItems.get(index).columns != 2) || (this.dialog.themeItems.get(index).offsetY == 0)) {
			this.dialog.selectedIndex = index;
			this.dialog.selectedKey = ( this.dialog.themeItems.get(index)).suffix;
			this.dialog.selectedKind = ( this.dialog.themeItems.get(index)).columns;
			this.dialog.dismiss();
		}
	}
}
