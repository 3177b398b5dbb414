/*
 * Runs when the case download dialog closes. It checks the dialog's finished flag and only then
 * starts CydaVanSelectActivity from the bridge's activity, so a dialog closed before finishing
 * opens nothing.
 */
package app.network;

import android.content.DialogInterface;
import android.content.Intent;

import app.cydavan.download.CydaVanHardBumperDownloadDialog;
import fenralix.app.LoginActivity;
import fenralix.app.cydavan.CydaVanSelectActivity;

/**
 * Opens the phone case screen once the case data download has finished; the page's product name
 * picks the case type (1 hard, 2 tough), as when no download is needed.
 */
public final class CaseDismissListener implements DialogInterface.OnDismissListener {
    public final LoginActivity.JavascriptBridge owner;
    public final String product;

    public CaseDismissListener(LoginActivity.JavascriptBridge owner, String product) {
        this.owner = owner;
        this.product = product;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The cast means this listener may only be attached to a CydaVanHardBumperDownloadDialog;
        // any other dialog throws ClassCastException.
        if (((CydaVanHardBumperDownloadDialog) dialog).finished) {
            Intent intent = new Intent(this.owner.activity, CydaVanSelectActivity.class);
            // Only the exact name "case_tough_make" gives 2; every other product name gives 1.
            // product must not be null.
            intent.putExtra("caseType", product.equals("case_tough_make") ? 2 : 1);
            this.owner.activity.startActivity(intent);
        }
    }
}
