/*
 * Keeps the ID photo product screen in step with the gallery selection. It clamps the position
 * into currentPage, shows that product's name, and sets the previous and next buttons for the ends
 * of the list.
 */
package app.print;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.photoprint.id.ProductIDSelectActivity;

/**
 * Follows the ID photo design gallery: the selected position becomes currentPage (the product
 * index the screen works with), its name is shown, and the previous or next button hides at
 * either end.
 */
public class GalleryItemSelectListener implements AdapterView.OnItemSelectedListener {

	public final ProductIDSelectActivity activity;

	public GalleryItemSelectListener(ProductIDSelectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		activity.currentPage = position;
		// A position past the name array falls back to the first product; with 4 names, position 4
		// shows names[0].
		if (position >= activity.productNames.length) activity.currentPage = 0;
		activity.selectionText.setText(activity.productNames[activity.currentPage]);
		// Clears the gallery's leftover disappearing children and animation before the buttons are
		// set.
		activity.gallery.clearDisappearingChildren();
		activity.gallery.clearAnimation();
		// Both buttons are shown first, so one hidden at an earlier end comes back. The checks
		// below then use the raw position.
		activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
		if (position == 0) activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
		// With 5 names, position 0 hides previous and position 4 hides next. With a single name,
		// both are hidden.
		if (position == activity.productNames.length - 1) activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
