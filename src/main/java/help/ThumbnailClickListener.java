/*
 * Handles taps on a background thumbnail. It reads the three index tags set in showCategory, looks
 * up that cover item's attrKey in the host dialog, stores it as currentBackground and starts
 * BackgroundDownloadTask.
 */
package help;

import android.view.View;

import fenralix.app.R;

public class ThumbnailClickListener implements View.OnClickListener {
    public final BackgroundChangeDialog host;

    public ThumbnailClickListener(BackgroundChangeDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        int categoryIndex = ((Integer) view.getTag(R.string.KEY_PARAM_1)).intValue();
        int galleryIndex = ((Integer) view.getTag(R.string.KEY_PARAM_2)).intValue();
        int itemIndex = ((Integer) view.getTag(R.string.KEY_PARAM_3)).intValue();
        // currentBackground must be set before the task starts, because doInBackground reads it as
        // the file name to download.
        this.host.currentBackground = this.host.categoryPhotos.get(categoryIndex).get(galleryIndex).coverItems.get(itemIndex).attrKey;
        // BackgroundDownloadTask is an inner class, so it is created through the host instance it
        // later dismisses.
        this.host.new BackgroundDownloadTask().execute(new Void[0]);
    }
}
