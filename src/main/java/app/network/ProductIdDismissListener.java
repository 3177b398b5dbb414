/*
 * Dismiss handler for a ProductDownloadDialog opened from LoginActivity's JavascriptBridge. When
 * the download reports finished, it moves to ProductIDSelectActivity, finishes the login screen
 * and empties the shared PhotoCache item list.
 */
package app.network;

import android.content.DialogInterface;
import android.content.Intent;

import app.print.ProductDownloadDialog;
import fenralix.app.LoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.ProductIDSelectActivity;

public final class ProductIdDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.JavascriptBridge owner;

    public ProductIdDismissListener(LoginActivity.JavascriptBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // A dialog dismissed before finishing changes nothing. The cast fails for any other dialog
        // type.
        if (((ProductDownloadDialog) dialog).finished) {
            Intent intent = new Intent(this.owner.activity, ProductIDSelectActivity.class);
            this.owner.activity.startActivity(intent);
            this.owner.activity.finish();
            // The static item list is cleared only on this success path.
            PhotoCache.itemIds.clear();
        }
    }
}
