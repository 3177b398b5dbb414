/*
 * Handles taps on a category tab of IconSelectDialog. It highlights the tapped tab, unhighlights
 * every other tab, and refills the dialog's item grid with that category's icons through
 * populateCategory.
 */
package app.apparel.support;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;

public class CategoryClickListener implements View.OnClickListener {
    public final IconSelectDialog dialog;

    public CategoryClickListener(IconSelectDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The tag is the tab's index, which the dialog sets equal to the tab's child position in
        // categoryContainer, so the loop below can skip the tapped tab by position.
        int selectedCategoryIndex = ((Integer) view.getTag()).intValue();
        RelativeLayout selectRect = (RelativeLayout) ViewUtils.setColorAndFindView("#222450", view.findViewById(R.id.txtCategoryName), view, R.id.layoutSelect);
        selectRect.setVisibility(View.VISIBLE);
        // Deselect every other category tab
        for (int currentIndex = 0; currentIndex < dialog.categoryContainer.getChildCount(); currentIndex++) {
            if (currentIndex != selectedCategoryIndex) {
                View otherView = dialog.categoryContainer.getChildAt(currentIndex);
                selectRect = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", otherView.findViewById(R.id.txtCategoryName), otherView, R.id.layoutSelect);
                selectRect.setVisibility(View.INVISIBLE);
            }
        }
        // Old rows are cleared first because populateCategory only appends rows and never removes
        // them.
        dialog.itemContainer.removeAllViews();
        dialog.populateCategory(selectedCategoryIndex);
    }
}
