/*
 * Handles the closing of the mask download dialog when its download has finished. It stores the
 * downloaded config and layout versions in preferences, opens the mask image selection screen for
 * the task's product code and empties the shared bookmark list.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.BookmarkStore;
import app.render.AppUtils;
import fenralix.app.mask.MaskDownloadDialog;

import fenralix.app.mask.MaskSelectImageActivity;

public class MaskDismissListener implements DialogInterface.OnDismissListener {
    public final MainHomeActivity.ProductLauncher.MaskVersionCheckTask owner;
    public MaskDismissListener(MainHomeActivity.ProductLauncher.MaskVersionCheckTask owner) {
        this.owner = owner;
    }

    public void onDismiss(DialogInterface dialog) {
        MaskDownloadDialog d = (MaskDownloadDialog) dialog;
        // This early return means an unfinished download saves neither version and opens nothing.
        if (!d.downloadFinished)
            return;
        // Both versions are written before the next screen is started.
        AppUtils.setPrefInt(owner.parent.activity, "mask_config_local_version", owner.configVersion);
        AppUtils.setPrefInt(owner.parent.activity, "mask_layout_local_version", owner.layoutVersion);

        Intent nextIntent = new Intent(owner.parent.activity, MaskSelectImageActivity.class);
        // The product code travels to the next screen under the ProductCode extra.
        nextIntent.putExtra("ProductCode", owner.productCode);
        owner.parent.activity.startActivity(nextIntent);
        BookmarkStore.bookmarks.clear();
    }
}
