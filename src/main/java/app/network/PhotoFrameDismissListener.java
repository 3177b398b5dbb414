/*
 * Dismiss handler for a ConfirmDialog opened from LoginActivity's JavascriptBridge. When the
 * dialog closes, it may open PhotoFrameMainActivity and finish the login screen.
 */
package app.network;

import android.content.DialogInterface;
import android.content.Intent;

import app.catalog3.PhotoFrameCatalog;
import fenralix.app.LoginActivity;
import fenralix.app.photoframe.PhotoFrameMainActivity;
import app.upload.ConfirmDialog;

public final class PhotoFrameDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.JavascriptBridge owner;

    public PhotoFrameDismissListener(LoginActivity.JavascriptBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Both conditions must hold: the user confirmed and PhotoFrameCatalog reports no download
        // is needed. Otherwise dismissing leaves the login screen in place. The cast requires that
        // this listener is attached only to a ConfirmDialog.
        if (((ConfirmDialog) dialog).confirmed && !PhotoFrameCatalog.downloadNeeded) {
            Intent intent = new Intent(this.owner.activity, PhotoFrameMainActivity.class);
            this.owner.activity.startActivity(intent);
            this.owner.activity.finish();
        }
    }
}
