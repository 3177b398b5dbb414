/*
 * Loads the case picked in the spinner and updates the page arrows to match.
 */
package app.cydavan.download;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.cydavan.CydaVan9SelectActivity;

public class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {

    public final CydaVan9SelectActivity activity;

	public SpinnerSelectListener(CydaVan9SelectActivity act) {
        activity = act;

    }
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        activity.selectCase(i);
        final View btnPrevPage = activity.findViewById(R.id.btnGoPrevPage);
        final View btnNextPage = activity.findViewById(R.id.btnGoNextPage);
        // This drops views still animating out and the gallery's pending animation.
        activity.gallery.clearDisappearingChildren();
        activity.gallery.clearAnimation();
        // Both arrows are shown first and then hidden at the ends: with three case names, position
        // 0 hides the previous arrow and position 2 hides the next one, and a single case hides
        // both.
        btnPrevPage.setVisibility(View.VISIBLE);
        btnNextPage.setVisibility(View.VISIBLE);

        if(i == 0)
            btnPrevPage.setVisibility(View.GONE);
        if(i == activity.caseNames.length - 1)
            btnNextPage.setVisibility(View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
