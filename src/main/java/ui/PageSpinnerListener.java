/*
 * Reacts to a size chosen in the DesignIDSelectActivity spinner. It stores the chosen index, shows
 * that size's name, refreshes prices and clears gallery animations, then shows or hides the
 * previous and next page buttons according to the position.
 */
package ui;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.output.designid.DesignIDSelectActivity;

public class PageSpinnerListener implements AdapterView.OnItemSelectedListener {

    public final DesignIDSelectActivity activity;

    public PageSpinnerListener(DesignIDSelectActivity activity) {
        this.activity = activity;
    }

    public void onItemSelected(AdapterView<?> adapter, View view, int index, long itemId) {
        activity.currentIndex = index;
        // An index at or past the end of sizeNames falls back to 0 for the stored index and the
        // label.
        if (activity.currentIndex >= activity.sizeNames.length) {
            activity.currentIndex = 0;
        }

        activity.textSelect.setText(activity.sizeNames[activity.currentIndex]);
        activity.updatePrices();

        activity.gallery.clearDisappearingChildren();
        activity.gallery.clearAnimation();

        activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);

        // These checks use the raw index, not the adjusted currentIndex. With three names, index 0
        // hides previous and index 2 hides next; with a single name, both buttons are hidden.
        if (index == 0) {
            activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
        }
        if (index == activity.sizeNames.length - 1) {
            activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
        }
    }

    public void onNothingSelected(AdapterView<?> adapter) {
    }
}
