/*
 * Turns a tap on a background tile into a selection: it reads the group and item indices from the
 * tile's tags, stores that catalog item's xml value in the dialog's selectedId, and closes the
 * dialog.
 */
package app.layoutchange;

import android.view.View;

import fenralix.app.R;

public class BackgroundClickListener implements View.OnClickListener
{
    public final BackgroundChangeDialog dialog;

    public BackgroundClickListener(BackgroundChangeDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        int i = (Integer)view.getTag(R.string.KEY_PARAM_1);
        int j = (Integer)view.getTag(R.string.KEY_PARAM_2);
        dialog.selectedId = dialog.backgroundCatalog.groups.get(i).items.get(j).xml;
        dialog.dismiss();
        return;
    }
}
