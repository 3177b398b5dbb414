/*
 * Bridges a grid category row to GridChangeDialog: the row's tag is its category index, and the
 * click only styles the row and delegates to the dialog.
 */
package app.calendar;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;

/**
 * Click handler for a category row. It highlights the row, scrolls the list to the top, and shows
 * that category's items. The other rows are cleared inside showCategoryItems.
 */
public class GridCategoryClickListener implements View.OnClickListener {

	public final GridChangeDialog dialog;

	public GridCategoryClickListener(GridChangeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(final View v) {
		// The tag is the category index set when the row was built.
		final int index = (Integer)v.getTag();
		TextView txtCategoryName = v.findViewById(R.id.txtCategoryName);
		// Colors the row's name with the highlight color and returns its layoutSelect mark, which
		// is made visible next.
		RelativeLayout layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#222450", txtCategoryName, v, R.id.layoutSelect);
		layoutSelect.setVisibility(View.VISIBLE);

		ScrollView scrollView = dialog.findViewById(R.id.scrollView);
		// The scroll is reset before the items change, so the new list starts at its first row.
		scrollView.fullScroll(ScrollView.FOCUS_UP);
		dialog.showCategoryItems(index);
	}
}
