/*
 * Handles a tap on a layout thumbnail by reading the category and layout indices from its
 * KEY_PARAM_1 and KEY_PARAM_2 tags. It stores that layout's fileName as dialog.selectedItem and
 * dismisses the dialog.
 */
package app.calendar.ui;

import android.view.View;

import fenralix.app.R;

/**
 * Listener for photo click in the layout change dialog
 */
public class PhotoClickListener implements View.OnClickListener{

    public final TwoColumnLayoutChangeDialog dialog;

    public PhotoClickListener(TwoColumnLayoutChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Both tags must be Integers, matching those CategoryClickListener sets on its thumbnails.
        int intValue2 = (Integer) view.getTag(R.string.KEY_PARAM_1);
        int intValue3 = (Integer) view.getTag(R.string.KEY_PARAM_2);
        dialog.selectedItem = dialog.categoryData.categories.get(intValue2).layouts.get(intValue3).fileName;
        dialog.dismiss();
    }
}
