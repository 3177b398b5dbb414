/*
 * When the download dialog is dismissed, it checks the dialog's complete flag. Only if the flag is
 * set does it start MetalFrameDesignSelectActivity from the bridge's activity; otherwise nothing
 * happens.
 */
package app.network;

import android.content.DialogInterface;
import android.content.Intent;

import app.download.DownloadDialog;
import fenralix.app.LoginActivity;
import fenralix.app.metalframe.MetalFrameDesignSelectActivity;

/** Opens the metal frame designs once their download has completed. */
public final class DownloadDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.JavascriptBridge owner;

    public DownloadDismissListener(LoginActivity.JavascriptBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The cast means this listener must be attached to a DownloadDialog.
        if (((DownloadDialog) dialog).complete) {
            this.owner.activity.startActivity(new Intent(this.owner.activity, MetalFrameDesignSelectActivity.class));
        }
    }
}
