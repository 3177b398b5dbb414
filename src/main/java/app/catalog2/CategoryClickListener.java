/*
 * Switches the background dialog to a tapped category tab by highlighting that tab, scrolling the
 * grid to the top, and letting selectCategory unhighlight the other tabs and rebuild the
 * thumbnails.
 */
package app.catalog2;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;

public class CategoryClickListener implements View.OnClickListener {

    public final BackgroundChangeDialog dialog;

    public CategoryClickListener(BackgroundChangeDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        // The plain tag holds the tab's position, set when contentHandler built the tabs.
        int index = (Integer) v.getTag();

        {
            TextView txtCategoryName = v.findViewById(R.id.txtCategoryName);
            RelativeLayout categoryLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#222450", txtCategoryName, v, R.id.layoutSelect);
            categoryLayout.setVisibility(View.VISIBLE);
        }

        {
            ScrollView scrollView = this.dialog.findViewById(R.id.scrollView);
            // Scrolls the grid back to the top for the new category.
            scrollView.fullScroll(View.FOCUS_UP);
        }

        this.dialog.selectCategory(index);
    }
}
