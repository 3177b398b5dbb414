package app.printsquare2;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.photoprint.square.ProductSquareSelectActivity;

/**
 * Keeps the page arrows in step with the selected gallery position.
 */
public class SquareSelectItemListener implements android.widget.AdapterView.OnItemSelectedListener{
    public final ProductSquareSelectActivity activity;

    public SquareSelectItemListener(ProductSquareSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
        ProductSquareSelectActivity activity = this.activity;
        activity.setSelectedPage(i);
        // Clears leftover child and running animations so the newly selected page is not drawn
        // over by the previous one.
        activity.gallery.clearDisappearingChildren();
        activity.gallery.clearAnimation();
        View btnGoPrevPage = activity.findViewById(R.id.btnGoPrevPage);
        // Both arrows are shown first, then hidden at the ends; with one product name both end
        // checks hold and both arrows are hidden.
        btnGoPrevPage.setVisibility(View.VISIBLE);
        View btnGoNextPage = activity.findViewById(R.id.btnGoNextPage);
        btnGoNextPage.setVisibility(View.VISIBLE);
        if (i == 0) {
            activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
        }

        // The last page is productNames.length - 1, so the gallery entries are expected to match
        // productNames one to one.
        if (i == activity.productNames.length - 1) {
            activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
        }
    }

    /**
     * Callback method to be invoked when the selection disappears from this
     * view. The selection can disappear for instance when touch is activated
     * or when the adapter becomes empty.
     *
     * @param parent The AdapterView that now contains no selected item.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
