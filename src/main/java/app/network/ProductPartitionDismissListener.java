/*
 * Dismiss handler for a PartitionDownloadDialog opened from LoginActivity's JavascriptBridge. Once
 * the download is finished, it opens ProductPartitionSelectActivity, finishes the login screen and
 * clears the shared PhotoCache item ids.
 */
package app.network;

import android.content.DialogInterface;
import android.content.Intent;

import app.partition.download.PartitionDownloadDialog;
import fenralix.app.LoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.partition.ProductPartitionSelectActivity;

public final class ProductPartitionDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.JavascriptBridge owner;

    public ProductPartitionDismissListener(LoginActivity.JavascriptBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // An unfinished download leaves everything as it was, including PhotoCache. The cast
        // requires a PartitionDownloadDialog.
        if (((PartitionDownloadDialog) dialog).finished) {
            Intent intent = new Intent(this.owner.activity, ProductPartitionSelectActivity.class);
            this.owner.activity.startActivity(intent);
            this.owner.activity.finish();
            PhotoCache.itemIds.clear();
        }
    }
}
