/*
 * Keeps CydaVoSelectActivity in step when a page is selected. It mirrors the position into
 * pageGallery and currentPage, and clears pending gallery animations. It shows the previous and
 * next buttons except at the edges.
 */
package app.cydavo;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.cydavo.CydaVoSelectActivity;

public class PhotoSelectItemListener implements AdapterView.OnItemSelectedListener {
    public final CydaVoSelectActivity activity;

    public PhotoSelectItemListener(CydaVoSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        if (activity.pageGallery != null)
            activity.pageGallery.setSelection(position);

        activity.currentPage = position;
        activity.pageGallery.clearDisappearingChildren();
        activity.pageGallery.clearAnimation();

        // Both buttons are shown first, so one hidden on an edge page reappears when the user
        // moves away.
        activity.findViewById(R.id.btnGoPrevPage).setVisibility(
                View.VISIBLE);
        activity.findViewById(R.id.btnGoNextPage).setVisibility(
                View.VISIBLE);
        if (position == 0)
            activity.findViewById(R.id.btnGoPrevPage).setVisibility(
                    View.GONE);
        // Position 2 is treated as the last page, whatever the gallery holds.
        if (position == 2)
            activity.findViewById(R.id.btnGoNextPage).setVisibility(
                    View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
