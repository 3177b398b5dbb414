/*
 * Switches the grid to a category when its tab is tapped: highlights the tab, scrolls the list to
 * the top, and lets showCategory rebuild the thumbnails and dim the other tabs.
 */
package app.calendar;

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

    @Override
    public void onClick(View view) {
        // The tag is the tab's position, which is also the itemsByCategory index.
        int tag = (Integer) view.getTag();

        RelativeLayout layoutTemp = (RelativeLayout) ViewUtils.setColorAndFindView("#222450", view.findViewById(R.id.txtCategoryName), view, R.id.layoutSelect);
        layoutTemp.setVisibility(View.VISIBLE);

        ScrollView sv = dialog.findViewById(R.id.scrollView);
        sv.fullScroll(ScrollView.FOCUS_UP);

        dialog.showCategory(tag);
    }
}
