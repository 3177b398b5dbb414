/*
 * Handles a tap on a category entry in the design-change panel. It takes the index from the view's
 * tag and colours the name "#f04124". It then shows the selection layer, scrolls the panel back to
 * the top and calls showCategory with that index.
 */
package app.galrilio.ui;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;
import fenralix.app.galrilio.DesignChangeDialog;

public class CategoryPanelClickHandler implements View.OnClickListener {
    public final DesignChangeDialog panel;

    public CategoryPanelClickHandler(DesignChangeDialog panel) {
        this.panel = panel;
    }

    public void onClick(View v) {
        // The entry's tag must hold an Integer index; the cast and unboxing fail otherwise.
        int selectedIndex = (Integer) v.getTag();
        TextView closeButton = v.findViewById(R.id.txtCategoryName);
        RelativeLayout categoryTitle = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", closeButton, v, R.id.layoutSelect);
        categoryTitle.setVisibility(View.VISIBLE);
        ((ScrollView) this.panel.findViewById(R.id.scrollView)).fullScroll(View.FOCUS_UP);
        this.panel.showCategory(selectedIndex);
    }
}
