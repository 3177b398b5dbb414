/*
 * Handles a tap on a catalog group thumbnail. It reads the group and item indexes that
 * SubCategoryClickListener tagged on the view, stores that item as selectedBackground, and starts
 * DownloadThumbnailTask to fetch it and close the dialog.
 */
package app.calendar;

import android.view.View;

import fenralix.app.R;

public class BackgroundItemClickListener implements View.OnClickListener {
    public final BackgroundChangeDialog dialog;

    public BackgroundItemClickListener(BackgroundChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        int cIdx = (Integer) view.getTag(R.string.KEY_PARAM_1);
        int tIdx = (Integer) view.getTag(R.string.KEY_PARAM_2);

        dialog.selectedBackground = dialog.catalog.groups.get(cIdx).items.get(tIdx);
        dialog.new DownloadThumbnailTask().execute();
    }
}
