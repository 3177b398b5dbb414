/*
 * Resolves a tapped background thumbnail to its cover item through the category, group and item
 * indices tagged on the view, stores that item's attrKey as selectedFile and starts
 * BackgroundDownloadTask.
 */
package fenralix.app.galrilio;

import android.view.View;

import fenralix.app.R;

public class BackgroundItemClickListener implements View.OnClickListener {
    public final BackgroundChangeDialog dialog;
    public BackgroundItemClickListener(BackgroundChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        int i = (int) view.getTag(R.string.KEY_PARAM_1);
        int j = (int) view.getTag(R.string.KEY_PARAM_2);
        int k = (int) view.getTag(R.string.KEY_PARAM_3);
        dialog.selectedFile = dialog.groups.get(i).get(j).coverItems.get(k).attrKey;
        dialog.new BackgroundDownloadTask().execute();
    }
}
