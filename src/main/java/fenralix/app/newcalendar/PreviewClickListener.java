/*
 * Handles a tap on a preview built by `LayoutChangeDialog.showCategory`. It reads the three index
 * tags on the tapped view, looks up that theme page in the owner's `itemsByCategory`, and stores
 * it as `selectedItem`. It then starts the owner's `DownloadTask`, which fetches the page's files
 * and closes the dialog.
 */
package fenralix.app.newcalendar;

import android.view.View;

import fenralix.app.R;

public class PreviewClickListener implements View.OnClickListener {
    public final LayoutChangeDialog owner;

    public PreviewClickListener(LayoutChangeDialog dlg) {
        this.owner = dlg;
    }

    @Override
    public void onClick(View view) {
        int category = ((Integer) view.getTag(R.string.KEY_PARAM_1)).intValue();
        // The second tag is the theme's index within the category, and the third is the page's
        // index within that theme.
        int categoryType = ((Integer) view.getTag(R.string.KEY_PARAM_2)).intValue();
        int itemIndex = ((Integer) view.getTag(R.string.KEY_PARAM_3)).intValue();
        CalendarTheme item = this.owner.itemsByCategory.get(category).get(categoryType);

        this.owner.selectedItem = this.owner.itemsByCategory.get(category).get(categoryType).pages.get(itemIndex);
        this.owner.new DownloadTask().execute(new Void[0]);
    }
}
