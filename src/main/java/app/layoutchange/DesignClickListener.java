/*
 * Handles a tap on a design tile: it reads the category and item indices from the tile's tags and
 * stores that cover item as the dialog's selectedItem. It then starts a fresh DesignDownloadTask,
 * which reads selectedItem, so the assignment has to come first.
 */
package app.layoutchange;

import android.view.View;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;

public class DesignClickListener implements View.OnClickListener
{
    public final DesignChangeDialog dialog;

    public DesignClickListener(DesignChangeDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        int i = (Integer) view.getTag(R.string.KEY_PARAM_1);
        int j = (Integer) view.getTag(R.string.KEY_PARAM_2);
        BookData.BookAttribute selectedItem = dialog.categories.get(i).coverItems.get(j);
        dialog.selectedItem = selectedItem;
        dialog.new DesignDownloadTask().execute(new Void[0]);
    }
}
