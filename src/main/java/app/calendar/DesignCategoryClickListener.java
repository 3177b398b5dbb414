/*
 * Bridges a category tab to its dialog: the tab's view carries the category index as its tag, and
 * onClick restyles the tab and passes that index to showCategory.
 */
package app.calendar;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;

/**
 * Handles a tap on a category tab: highlights it, scrolls to the top and shows its previews.
 */
public class DesignCategoryClickListener implements View.OnClickListener {
    public final DesignChangeDialog dialog;

    public DesignCategoryClickListener(DesignChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the category index set when the tab was built.
        int index = (int) v.getTag();
        TextView txtName = v.findViewById(R.id.txtCategoryName);
        // setColorAndFindView colors the name and returns the tab's selection mark; other tabs are
        // not reset here.
        RelativeLayout layout = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", txtName, v, R.id.layoutSelect);
        layout.setVisibility(View.VISIBLE);

        ScrollView sc = dialog.findViewById(R.id.scrollView);
        // Scrolling first keeps the new previews from opening at the old offset.
        sc.fullScroll(ScrollView.FOCUS_UP);
        dialog.showCategory(index);
    }
}
