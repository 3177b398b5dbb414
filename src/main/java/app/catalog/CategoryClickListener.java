/*
 * Handles taps on a category tab: it reads the tab's index from its tag, highlights the tab and
 * scrolls the thumbnail list back to the top. It then asks the dialog to rebuild the grid for that
 * category, which also unhighlights every other tab.
 */
package app.catalog;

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
    public void onClick(View v) {
        int tiIndex = (Integer) v.getTag();

        TextView txtCategoryName = v.findViewById(R.id.txtCategoryName);
        ((RelativeLayout) ViewUtils.setColorAndFindView("#222450", txtCategoryName, v, R.id.layoutSelect)).setVisibility(View.VISIBLE);
        ScrollView scrollView = dialog.findViewById(R.id.scrollView);
        scrollView.fullScroll(ScrollView.FOCUS_UP);

        dialog.selectCategory(tiIndex);
    }
}
