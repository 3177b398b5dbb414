/*
 * Handles a tap on a background thumbnail: reads the category, section and item indexes that
 * selectCategory stored as tags, sets that item's attrKey as the dialog's selectedFileName, and
 * starts a BackgroundDownloadTask, which downloads it and closes the dialog.
 */
package app.galrilio.layoutchange;

import android.view.View;

import fenralix.app.R;

public class BackgroundClickListener implements View.OnClickListener {
    public final BackgroundChangeDialog dialog;

    public BackgroundClickListener(BackgroundChangeDialog changeDialog) {
        this.dialog = changeDialog;
    }

    @Override
    public void onClick(View ex) {
        final int intValue = (int)ex.getTag(R.string.KEY_PARAM_1);
        final int n = (int)ex.getTag(R.string.KEY_PARAM_2);
        final int n2 = (int)ex.getTag(R.string.KEY_PARAM_3);
        this.dialog.selectedFileName = this.dialog.sections.get(intValue).get(n).coverItems.get(n2).attrKey;
        this.dialog.new BackgroundDownloadTask().execute(new Void[0]);
    }
}
