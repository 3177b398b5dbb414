/*
 * Handles a tap on a category tab, whose tag is its index set when the tabs are built. It
 * highlights the tapped tab, scrolls the list back to the top, then lets selectCategory reset the
 * other tabs and rebuild the grid.
 */
package app.galrilio.layoutchange;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.printpreview.ViewUtils;
import fenralix.app.R;

public class CategoryClickListener implements View.OnClickListener {
    public final BackgroundChangeDialog dialog;

    public CategoryClickListener(BackgroundChangeDialog changeDialog) {
        this.dialog = changeDialog;
    }

    @Override
    public void onClick(View v) {
        int n = (int)v.getTag();
        final RelativeLayout viewById = (RelativeLayout)ViewUtils.setColorAndFindView("#f04124", v.findViewById(R.id.txtCategoryName), v, R.id.layoutSelect);
        viewById.setVisibility(View.VISIBLE);
        ((ScrollView)this.dialog.findViewById(R.id.scrollView)).fullScroll(View.FOCUS_UP);
        this.dialog.selectCategory(n);
    }
}
