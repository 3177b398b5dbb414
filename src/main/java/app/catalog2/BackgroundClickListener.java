/*
 * Starts the download of a tapped background: the three index tags set by selectCategory locate
 * the cover item, whose attrKey becomes the dialog's fileName before a fresh DownloadTask runs.
 */
package app.catalog2;

import android.view.View;

import fenralix.app.R;

public class BackgroundClickListener implements View.OnClickListener {

    public final BackgroundChangeDialog dialog;

    public BackgroundClickListener(BackgroundChangeDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) {
        int index0 = (Integer) v.getTag(R.string.KEY_PARAM_1);
        int index1 = (Integer) v.getTag(R.string.KEY_PARAM_2);
        int index2 = (Integer) v.getTag(R.string.KEY_PARAM_3);
        this.dialog.fileName = this.dialog.pageGroups.get(index0).get(index1).coverItems.get(index2).attrKey;
        this.dialog.new DownloadTask().execute();
    }
}
