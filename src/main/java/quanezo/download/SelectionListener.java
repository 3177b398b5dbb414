/*
 * Keeps the selection activity's title text and its previous and next buttons in step with the
 * gallery selection.
 */
package quanezo.download;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.quanezo.QuaneZoSelectActivity;

public class SelectionListener implements AdapterView.OnItemSelectedListener
{
	public final QuaneZoSelectActivity activity;
	
	public SelectionListener(QuaneZoSelectActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(AdapterView< ? > parent, View view, int position, long id)
	{
		activity.currentPage = position;
		// Only the title index wraps to 0. The button checks below use the raw position, so with 3
		// names a position of 3 shows the first title with both buttons visible.
		if (activity.currentPage >= activity.productNames.length)
		{
			activity.currentPage = 0;
		}
		String title = activity.productNames[activity.currentPage];
		activity.productText.setText(title);

		activity.gallery.clearDisappearingChildren();
		activity.gallery.clearAnimation();

		activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);

		// With a single name, both buttons end up hidden.
		if (position == 0)
		{
			activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
		}
		if (position == (activity.productNames.length - 1))
		{
			activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
		}

	}

	@Override
	public void onNothingSelected(AdapterView< ? > parent)
	{
	}
}
