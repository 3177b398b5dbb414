/*
 * Handles a tap on a category entry in the background-change panel. It reads the category index
 * from the tapped view's tag and colours that entry's name "#f04124". It then shows the entry's
 * selection layer, scrolls the panel's scroll view to the top and calls selectCategory.
 */
package app.galrilio.ui;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;
import fenralix.app.galrilio.BackgroundChangeDialog;

public class CategoryClickHandler implements View.OnClickListener {
    public final BackgroundChangeDialog panel;

    public CategoryClickHandler(BackgroundChangeDialog panel) {
        this.panel = panel;
    }

    public void onClick(View v) {
        // The tag must be an Integer placed on the entry when it was built; the cast and unboxing
        // fail otherwise.
        int selectedIndex = (Integer) v.getTag();
        TextView nameView = v.findViewById(R.id.txtCategoryName);
        RelativeLayout layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", nameView, v, R.id.layoutSelect);
        layoutSelect.setVisibility(View.VISIBLE);
        ((ScrollView) this.panel.findViewById(R.id.scrollView)).fullScroll(View.FOCUS_UP);
        this.panel.selectCategory(selectedIndex);
    }
}
