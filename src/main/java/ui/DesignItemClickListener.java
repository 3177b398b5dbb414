/*
 * Handles a tap on a background cell. It reads the group and item indexes stored as view tags,
 * copies that item's xml into the dialog's selectedValue, then dismisses the dialog.
 */
package ui;

import android.view.View;

import fenralix.app.R;

public class DesignItemClickListener implements View.OnClickListener {
    public final DesignBackgroundDialog dialog;

    public DesignItemClickListener(DesignBackgroundDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View view) {
        int group = ((Integer) view.getTag(R.string.KEY_PARAM_1)).intValue();
        int item = ((Integer) view.getTag(R.string.KEY_PARAM_2)).intValue();
        dialog.selectedValue = dialog.designData.groups.get(group).items.get(item).xml;
        dialog.dismiss();
    }
}
