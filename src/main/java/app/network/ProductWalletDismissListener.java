/*
 * Dismiss handler for a PrintProductDownloadDialog opened from LoginActivity's JavascriptBridge.
 * When downloadDone is set, it opens ProductWalletSelectActivity, finishes the login screen and
 * clears the shared PhotoCache item ids.
 */
package app.network;

import android.content.DialogInterface;
import android.content.Intent;

import norvevex.PrintProductDownloadDialog;
import fenralix.app.LoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.wallet.ProductWalletSelectActivity;

public final class ProductWalletDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.JavascriptBridge owner;

    public ProductWalletDismissListener(LoginActivity.JavascriptBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // This dialog type reports completion through downloadDone, not finished. When
        // downloadDone is false, nothing happens.
        if (((PrintProductDownloadDialog) dialog).downloadDone) {
            Intent intent = new Intent(this.owner.activity, ProductWalletSelectActivity.class);
            this.owner.activity.startActivity(intent);
            this.owner.activity.finish();
            PhotoCache.itemIds.clear();
        }
    }
}
