/*
 * Each tab of DesignChangeDialog gets its own instance bound to that dialog. The handler changes
 * only the tapped tab itself and hands the rest of the switch to the dialog.
 */
package app.catalog2;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;

/**
 * Handles a tap on a category tab by highlighting it, scrolling the list to the top and showing
 * that category.
 */
public class DesignCategoryClickListener implements View.OnClickListener {
    public final DesignChangeDialog dialog;

    public DesignCategoryClickListener(DesignChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The tag is the category index set when the tab was inflated; a tab without it fails on
        // the unboxing.
        int index = (Integer) v.getTag();

        // The #222450 color matches the one DesignChangeDialog gives the first tab when it starts
        // selected, so a tapped tab looks the same as the initial selection.
        TextView txt = v.findViewById(R.id.txtCategoryName);
        RelativeLayout selectLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#222450", txt, v, R.id.layoutSelect);
        selectLayout.setVisibility(View.VISIBLE);

        // The scroll view is looked up in the dialog, not in the tab, so the list is back at the
        // top before the new tiles are built.
        ScrollView scrollView = dialog.findViewById(R.id.scrollView);
        scrollView.fullScroll(ScrollView.FOCUS_UP);

        // showCategory resets the other tabs, so only this tab stays highlighted.
        dialog.showCategory(index);
    }
}
