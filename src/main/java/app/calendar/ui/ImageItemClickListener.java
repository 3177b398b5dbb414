/*
 * Handles a click on a layout thumbnail: the group and item indexes tagged under KEY_PARAM_1 and
 * KEY_PARAM_2 pick the item whose xml becomes the dialog's selectedItem before the dialog closes.
 */
package app.calendar.ui;

import android.view.View;

import fenralix.app.R;

public class ImageItemClickListener implements View.OnClickListener {
    public final LayoutChangeDialog dialog;

    public ImageItemClickListener(LayoutChangeDialog _dialog) {
        this.dialog = _dialog;
    }

    @Override
    public void onClick(View v) {
        int i = (Integer) v.getTag(R.string.KEY_PARAM_1);
        int j = (Integer) v.getTag(R.string.KEY_PARAM_2);

        dialog.selectedItem = dialog.layoutInfo.groups.get(i).items.get(j).xml;
        dialog.dismiss();
    }
}
