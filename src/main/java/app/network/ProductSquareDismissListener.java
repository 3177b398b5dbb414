/*
 * Dismiss handler for a PrintDownloadDialog opened from LoginActivity's JavascriptBridge. Once the
 * download is finished, it opens ProductSquareSelectActivity, finishes the login screen and clears
 * the shared PhotoCache item ids.
 */
package app.network;

import android.content.DialogInterface;
import android.content.Intent;

import app.printsquare2.PrintDownloadDialog;
import fenralix.app.LoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.square.ProductSquareSelectActivity;

public final class ProductSquareDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.JavascriptBridge owner;

    public ProductSquareDismissListener(LoginActivity.JavascriptBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // When finished is false, nothing happens and PhotoCache keeps its ids. The cast requires
        // a PrintDownloadDialog.
        if (((PrintDownloadDialog) dialog).finished) {
            Intent intent = new Intent(this.owner.activity, ProductSquareSelectActivity.class);
            this.owner.activity.startActivity(intent);
            this.owner.activity.finish();
            PhotoCache.itemIds.clear();
        }
    }
}
