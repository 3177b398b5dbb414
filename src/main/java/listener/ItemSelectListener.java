/*
 * Gallery selection listener that writes the selected position into the activity's public
 * selectedIndex, shows the matching entry of productNames and toggles the page buttons. It works
 * directly on the activity's fields, so productNames must be set before the gallery reports its
 * first selection.
 */
package listener;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.photoprint.polaroid.ProductPolaroidSelectActivity;

/**
 * Follows the polaroid design gallery: keeps the selected index, shows its name and hides the
 * previous or next button at either end.
 */
public class ItemSelectListener implements AdapterView.OnItemSelectedListener {

	public final ProductPolaroidSelectActivity activity;

	public ItemSelectListener(ProductPolaroidSelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		activity.selectedIndex = position;
		// A position past the end falls back to 0 so the array read below stays in range. For
		// example, with 4 names and position 4, the first name is shown.
		if (position >= activity.productNames.length) activity.selectedIndex = 0;
		activity.productTitleView.setText(activity.productNames[activity.selectedIndex]);
		activity.gallery.clearDisappearingChildren();
		activity.gallery.clearAnimation();
		activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
		// Both buttons are made visible first and then hidden at the ends. With a single name,
		// position 0 is also the last index, so both buttons are hidden.
		if (position == 0) activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
		if (position == activity.productNames.length - 1) activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
