/*
 * Each tab holds its own instance bound to one LayoutChangeDialog, and onClick works on both the
 * tapped tab view and that dialog's views.
 */
package app.catalog;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;

/**
 * Switches the category tab. It highlights the tapped tab, scrolls the list to the top, and
 * rebuilds the grid. The tab's view tag must hold its category index as an Integer.
 */
public class LayoutCategoryClickListener implements View.OnClickListener{
    public final LayoutChangeDialog owner;
    public LayoutCategoryClickListener(LayoutChangeDialog m)
    {
        this.owner = m;
    }
    @Override
    public void onClick(View v) {
        // The cast unboxes the tag, so a tab whose tag is null or not an Integer throws here
        // before anything changes.
        int category = (int) v.getTag();
        TextView tCategoryName = v.findViewById(R.id.txtCategoryName);
        ((RelativeLayout) ViewUtils.setColorAndFindView("#222450", tCategoryName, v, R.id.layoutSelect)).setVisibility(View.VISIBLE);
        ((ScrollView)owner.findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_UP);
        // Called last, once the tab is marked and the list is scrolled up.
        owner.showCategory(category);
    }
}
