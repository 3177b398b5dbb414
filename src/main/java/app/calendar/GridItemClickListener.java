/*
 * Handles taps on grid icons: reads the category index and item position from the view's tags,
 * sets the dialog's selected item and starts its download task.
 */
package app.calendar;

import android.view.View;

import fenralix.app.R;

public class GridItemClickListener implements View.OnClickListener {

	public final GridChangeDialog dialog;

	public GridItemClickListener(GridChangeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(final View v) {
		int catIndex = (Integer)v.getTag(R.string.KEY_PARAM_1);
		int itemIndex = (Integer)v.getTag(R.string.KEY_PARAM_2);
		dialog.selectedItem = dialog.formCatalog.categories.get(catIndex).items.get(itemIndex);
		dialog.new DownloadGridTask().execute();
	}
}
