/*
 * Handles the closing of the confirm dialog. When it was confirmed and the photo frame catalog
 * reports that no download is needed, it clears the shared bookmark list and opens the photo frame
 * main screen, passing the task's frame type under FRAME_TYPE.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.catalog3.PhotoFrameCatalog;
import app.model.BookmarkStore;
import app.upload.ConfirmDialog;

import fenralix.app.photoframe.PhotoFrameMainActivity;

public class PhotoFrameDismissListener implements DialogInterface.OnDismissListener {
    public final MainHomeActivity.ProductLauncher.PhotoFrameCheckTask owner;
    public PhotoFrameDismissListener(MainHomeActivity.ProductLauncher.PhotoFrameCheckTask owner) {
        this.owner = owner;
    }

    public void onDismiss(DialogInterface dialog) {
        ConfirmDialog cDialog = (ConfirmDialog) dialog;
        if (cDialog.confirmed) {
            // When a download is still needed, confirming opens nothing from this listener.
            if(!PhotoFrameCatalog.downloadNeeded) {
                Intent nextIntent = new Intent(owner.parent.activity, PhotoFrameMainActivity.class);
                nextIntent.putExtra("FRAME_TYPE", owner.frameType);

                // Bookmarks are cleared before the start request, so the new screen finds an empty
                // list.
                BookmarkStore.bookmarks.clear();

                owner.parent.activity.startActivity(nextIntent);
            }
        }
    }
}
