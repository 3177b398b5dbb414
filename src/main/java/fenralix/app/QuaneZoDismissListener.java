/*
 * Once the QuaneZo product download dialog closes with its updated flag set, this opens the
 * QuaneZo selection screen from the launcher's activity and then empties the shared bookmark list.
 * Any other dismissal does nothing.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.BookmarkStore;
import quanezo.download.ProductDownloadDialog;

import fenralix.app.quanezo.QuaneZoSelectActivity;

public class QuaneZoDismissListener implements DialogInterface.OnDismissListener {
    public final MainHomeActivity.ProductLauncher.QuaneZoCheckTask owner;
    public QuaneZoDismissListener(MainHomeActivity.ProductLauncher.QuaneZoCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ProductDownloadDialog d = (ProductDownloadDialog) dialog;
        // The updated flag alone decides whether navigation happens.
        if (d.updated) {
            Intent nextIntent = new Intent(owner
                    .parent.activity, QuaneZoSelectActivity.class);
            owner.parent.activity.startActivity(nextIntent);
            BookmarkStore.bookmarks.clear();
        }
    }
}
