/*
 * Handles a tap on an icon category tab in IconPickerDialog. It shows the tapped tab's
 * layoutSelect marker and hides that marker on every other tab, passing colors #222450 and #000000
 * to ViewUtils. It then clears the icon grid and refills it with the tapped category's icons.
 */
package app.design;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import java.util.Objects;

import fenralix.app.R;

public class IconCategoryClickListener implements View.OnClickListener {
    private final IconPickerDialog dialog;

    public IconCategoryClickListener( IconPickerDialog dialog) {
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {

        // The tag is the group index that IconPickerDialog set when it added the tab. Every group
        // gets a tab, so this index also equals the tab's child position in categoryLayout.
        int checkID = (int) v.getTag();

        RelativeLayout layout2 = (RelativeLayout) ViewUtils.setColorAndFindView("#222450", v.findViewById(R.id.txtCategoryName), v, R.id.layoutSelect);
        layout2.setVisibility(View.VISIBLE);

        for (int j = 0; j < dialog.categoryLayout.getChildCount(); j++) {
            if (j != checkID) {
                View tempCategoryView = dialog.categoryLayout.getChildAt(j);
                RelativeLayout tempCategoryLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", tempCategoryView.findViewById(R.id.txtCategoryName), tempCategoryView, R.id.layoutSelect);
                tempCategoryLayout.setVisibility(View.INVISIBLE);
            }
        }

        // The grid must be cleared first, because showCategory only appends rows and never removes
        // old ones.
        dialog.listLayout.removeAllViews();
        dialog.showCategory(checkID);

        Objects.requireNonNull(dialog);

    }
}
