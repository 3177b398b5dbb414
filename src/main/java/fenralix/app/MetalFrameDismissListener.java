/*
 * Once the metal frame download dialog closes with its complete flag set, this opens the metal
 * frame design selection screen from the launcher's activity and clears the shared bookmark list.
 * No version preference is written here.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.download.DownloadDialog;
import app.model.BookmarkStore;

import fenralix.app.metalframe.MetalFrameDesignSelectActivity;

public class MetalFrameDismissListener implements DialogInterface.OnDismissListener {
    public final MainHomeActivity.ProductLauncher.MetalFrameCheckTask owner;

    public MetalFrameDismissListener(MainHomeActivity.ProductLauncher.MetalFrameCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DownloadDialog d = (DownloadDialog) dialog;
        // An incomplete download makes the dismissal do nothing.
        if (d.complete) {
            Intent nextIntent = new Intent(owner
                    .parent.activity, MetalFrameDesignSelectActivity.class);
            owner.parent.activity.startActivity(nextIntent);
            BookmarkStore.bookmarks.clear();
        }
    }
}
