/*
 * Reacts when the case gallery settles on an item by passing its position to the activity,
 * stopping any gallery animation, and then setting the previous and next page arrows from where
 * that position falls in the current type's name array. It keeps no state of its own. It reads
 * caseType and both name arrays from the activity on every call, so they always reflect the
 * activity's current values.
 */
package app.cydavan.download;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.cydavan.CydaVanSelectActivity;

/**
 * Case gallery of the phone case screen: the shown case becomes the selected one, and the page
 * arrows hide at either end of the current type's case list.
 */
public class GallerySelectionListener implements AdapterView.OnItemSelectedListener {

    public final CydaVanSelectActivity activity;

    public GallerySelectionListener(CydaVanSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The raw gallery position goes to the activity unchanged, and the arrow logic below
        // assumes the same position also indexes the name array.
        activity.selectCase(i);
        View btnPrevPage = activity.findViewById(R.id.btnGoPrevPage);
        View btnNextPage = activity.findViewById(R.id.btnGoNextPage);
        activity.caseGallery.clearDisappearingChildren();
        activity.caseGallery.clearAnimation();
        // Both arrows are shown first and then hidden only at an end, so position 2 of 5 names
        // leaves both visible.
        btnPrevPage.setVisibility(View.VISIBLE);
        btnNextPage.setVisibility(View.VISIBLE);
        // caseType 1 picks hardCaseNames, and any other value picks bumperCaseNames.
        String[] names = activity.caseType == 1 ? activity.hardCaseNames : activity.bumperCaseNames;
        if (i == 0)
            btnPrevPage.setVisibility(View.GONE);
        // With 5 names, position 4 hides next and position 0 hides previous; a single-name array
        // hides both. A null array also hides next.
        if (names == null || i == names.length - 1)
            btnNextPage.setVisibility(View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
