/*
 * Works with DesignChangeDialog: it colours the tapped tab's name, shows its selection marker,
 * resets the dialog's scroll view and hands the index to showCategory.
 */
package help;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;

/**
 * Category tab click: highlights the tapped tab, scrolls the list to the top and shows that
 * category. The tab's tag must hold its category index as an Integer.
 */
public class DesignCategoryClickListener implements View.OnClickListener {
    public final DesignChangeDialog dialog;
    public DesignCategoryClickListener(DesignChangeDialog dialog)
    {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View view) {
        // A missing tag throws a NullPointerException on unboxing, and a tag that is not an
        // Integer throws a ClassCastException.
        int id = (int) view.getTag();
        TextView txtCategoryName = view.findViewById(R.id.txtCategoryName);
        // The returned view is cast to RelativeLayout, so the tab's layoutSelect view must be one.
        RelativeLayout layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", txtCategoryName, view, R.id.layoutSelect);
        layoutSelect.setVisibility(View.VISIBLE);

        ScrollView scrollView = dialog.findViewById(R.id.scrollView);
        // Scrolling up first makes the new category show from its top instead of where the old
        // list was left.
        scrollView.fullScroll(ScrollView.FOCUS_UP);

        // showCategory unhighlights every other tab, so only one tab stays selected.
        dialog.showCategory(id);
    }
}
