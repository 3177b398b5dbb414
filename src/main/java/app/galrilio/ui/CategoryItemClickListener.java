/*
 * Handles a tap on a category tab in LayoutChangeDialog. It marks the tapped tab as selected and
 * resets every other tab in topLayout. It then rebuilds the thumbnail grid for the chosen
 * category.
 */
package app.galrilio.ui;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;

public class CategoryItemClickListener implements View.OnClickListener {
    public final LayoutChangeDialog dialog;

    public CategoryItemClickListener(LayoutChangeDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        int selectedIndex = (Integer) v.getTag();
        TextView nameView = v.findViewById(R.id.txtCategoryName);
        RelativeLayout selectedLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", nameView, v, R.id.layoutSelect);
        selectedLayout.setVisibility(View.VISIBLE);
        // Each other child is compared by its position in topLayout against the tag value. Those
        // children get black text and an invisible selection layer.
        for (int i = 0; i < this.dialog.topLayout.getChildCount(); i++) {
            if (i != selectedIndex) {
                View child = this.dialog.topLayout.getChildAt(i);
                TextView childName = child.findViewById(R.id.txtCategoryName);
                ((RelativeLayout) ViewUtils.setColorAndFindView("#000000", childName, child, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
            }
        }
        // The grid is cleared first because addThumbnails only appends rows to listLayout.
        this.dialog.listLayout.removeAllViews();
        this.dialog.addThumbnails(selectedIndex);
    }
}
