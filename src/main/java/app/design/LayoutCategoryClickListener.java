/*
 * Handles a tap on a category tab in LayoutPickerDialog. It shows the tapped tab's layoutSelect
 * marker, passing color #f04124 to ViewUtils. It then hides the marker, with color #000000, on
 * each tab whose child position differs from the tapped tab's tag. Finally it clears the grid and
 * refills it with that group's layouts.
 */
package app.design;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import java.util.Objects;

import fenralix.app.R;

public class LayoutCategoryClickListener implements View.OnClickListener {
    private final LayoutPickerDialog dialog;

    public LayoutCategoryClickListener( LayoutPickerDialog dialog) {
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {

        // The tag is the index in layoutData.groups that LayoutPickerDialog gave this tab, and
        // showCategory uses it to pick the items.
        int checkID = (int) v.getTag();

        RelativeLayout layout2 = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", v.findViewById(R.id.txtCategoryName), v, R.id.layoutSelect);
        layout2.setVisibility(View.VISIBLE);

        for (int j = 0; j < dialog.categoryLayout.getChildCount(); j++) {
            if (j != checkID) {
                View tempCategoryView = dialog.categoryLayout.getChildAt(j);
                RelativeLayout tempCategoryLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", tempCategoryView.findViewById(R.id.txtCategoryName), tempCategoryView, R.id.layoutSelect);
                tempCategoryLayout.setVisibility(View.INVISIBLE);
            }
        }

        // showCategory only appends rows, so the previous grid must be removed first.
        dialog.listLayout.removeAllViews();
        dialog.showCategory(checkID);

        Objects.requireNonNull(dialog);

    }
}
