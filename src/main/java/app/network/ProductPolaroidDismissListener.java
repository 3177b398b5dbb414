/*
 * Dismiss handler for a PolaroidDialog opened from LoginActivity's JavascriptBridge. Once the
 * dialog is finished, it opens ProductPolaroidSelectActivity, finishes the login screen and clears
 * the shared PhotoCache item ids.
 */
package app.network;

import android.content.DialogInterface;
import android.content.Intent;

import app.polaroid.PolaroidDialog;
import fenralix.app.LoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.polaroid.ProductPolaroidSelectActivity;

public final class ProductPolaroidDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.JavascriptBridge owner;

    public ProductPolaroidDismissListener(LoginActivity.JavascriptBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // When finished is false, nothing happens and PhotoCache keeps its ids. The cast requires
        // a PolaroidDialog.
        if (((PolaroidDialog) dialog).finished) {
            Intent intent = new Intent(this.owner.activity, ProductPolaroidSelectActivity.class);
            this.owner.activity.startActivity(intent);
            this.owner.activity.finish();
            PhotoCache.itemIds.clear();
        }
    }
}
