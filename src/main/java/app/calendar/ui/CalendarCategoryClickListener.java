/*
 * Handles a click on a category row of a BackgroundChangeDialog: the row's Integer tag is the
 * category index, the row gets colour #f04124 with its selection layout shown, the dialog's scroll
 * view jumps to the top, and bcd.selectCategory receives the index.
 */
package app.calendar.ui;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;
import fenralix.app.newcalendar.BackgroundChangeDialog;

public class CalendarCategoryClickListener implements View.OnClickListener {
	public final BackgroundChangeDialog bcd;

	public CalendarCategoryClickListener(BackgroundChangeDialog _bcd) {
		this.bcd = _bcd;
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();

		RelativeLayout layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", v
				.findViewById(R.id.txtCategoryName), v, R.id.layoutSelect);
		layoutSelect.setVisibility(View.VISIBLE);
		ScrollView sv = bcd.findViewById(R.id.scrollView);
		sv.fullScroll(ScrollView.FOCUS_UP);

		bcd.selectCategory(index);
	}
}
