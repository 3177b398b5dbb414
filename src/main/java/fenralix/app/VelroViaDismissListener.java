/*
 * Once the VelroVia download dialog closes with downloadDone set, this opens the VelroVia design
 * selection screen and then empties the shared bookmark list. The screen gets a Product extra
 * chosen from the task's product key.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.velrovia.support.VelroViaDownloadDialog;
import app.model.BookmarkStore;

import fenralix.app.velrovia.VelroViaDesignSelectActivity;

public class VelroViaDismissListener implements DialogInterface.OnDismissListener {
    public final MainHomeActivity.ProductLauncher.VelroViaCheckTask owner;

    public VelroViaDismissListener(MainHomeActivity.ProductLauncher.VelroViaCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        VelroViaDownloadDialog d = (VelroViaDownloadDialog) dialog;
        if (d.downloadDone) {
            Intent nextIntent = new Intent(owner
                    .parent.activity, VelroViaDesignSelectActivity.class);
            // The key big_print_a1_make maps to 0, big_print_a2_make to 1 and big_print_a3_make to
            // 2. Any other key starts the screen without a Product extra.
            if (this.owner.productKey.equals("big_print_a1_make")) {
                nextIntent.putExtra("Product", 0);
            } else if (this.owner.productKey.equals("big_print_a2_make")) {
                nextIntent.putExtra("Product", 1);
            } else if (this.owner.productKey.equals("big_print_a3_make")) {
                nextIntent.putExtra("Product", 2);
            }
            // The start request is made whether or not a Product extra was added.
            owner.parent.activity.startActivity(nextIntent);
            BookmarkStore.bookmarks.clear();
        }
    }
}
