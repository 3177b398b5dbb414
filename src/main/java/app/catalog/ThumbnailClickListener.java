/*
 * Handles taps on a thumbnail: the three tags set in selectCategory locate the cover item, whose
 * attrName becomes the dialog's fileName. A new BackgroundDownloadTask then downloads that
 * background and closes the dialog.
 */
package app.catalog;

import android.view.View;

import fenralix.app.R;

public class ThumbnailClickListener implements View.OnClickListener {
    public final BackgroundChangeDialog dialog;

    public ThumbnailClickListener(BackgroundChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        int selectedCategory = (Integer) v.getTag(R.string.KEY_PARAM_1);
        int contentIndex = (Integer) v.getTag(R.string.KEY_PARAM_2);
        int coverIndex = (Integer) v.getTag(R.string.KEY_PARAM_3);

        dialog.fileName = dialog.pagesByCategory.get(selectedCategory).get(contentIndex).coverItems.get(coverIndex).attrName;
        BackgroundChangeDialog.BackgroundDownloadTask task = dialog.new BackgroundDownloadTask();
        task.execute();
    }
}
