/*
 * On click, reads a category index and a layout index from the view's KEY_PARAM_1 and KEY_PARAM_2
 * tags, stores that layout's file name in the owning dialog's selectedImageName, and dismisses the
 * dialog.
 */
package app.calendar;

import android.view.View;

import fenralix.app.R;

public class DialogItemClickListener implements View.OnClickListener {
    public DialogItemClickListener(
            PortraitLayoutChangeDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        int categoryIndex = ((Integer) v.getTag(R.string.KEY_PARAM_1)).intValue();
        int patternIndex = ((Integer) v.getTag(R.string.KEY_PARAM_2)).intValue();

        dialog.selectedImageName = dialog.categoryData.categories.get(categoryIndex).layouts.get(patternIndex).fileName;

        dialog.dismiss();
    }

    public final PortraitLayoutChangeDialog dialog;
}
