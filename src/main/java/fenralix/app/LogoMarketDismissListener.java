/*
 * Closes the logo screen after the forced update dialog is dismissed. If update was pressed, it
 * first opens the store page using storeUrl as the package id: it tries the market: scheme, and if
 * no app handles that, it opens the Play Store web address.
 */
package fenralix.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.upload.ForceUpdateDialog;

public class LogoMarketDismissListener implements DialogInterface.OnDismissListener {

    public final LogoActivity.ResourceLoadTask owner;
    public LogoMarketDismissListener(LogoActivity.ResourceLoadTask owner) {
        this.owner = owner;
    }

    public void onDismiss(DialogInterface dialog) {
        ForceUpdateDialog updateDialog = (ForceUpdateDialog) dialog;
        if(updateDialog.updateClicked) {
            try {
                owner.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + owner.activity.storeUrl)));
                // The return skips the finish call at the end, so the activity is finished only
                // once on this path.
                owner.activity.finish();
                return;
            } catch (ActivityNotFoundException e) {
                // No app handles market: links, so the web store page opens instead; the finish
                // call below still runs.
                owner.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + owner.activity.storeUrl)));
            }
        }
        owner.activity.finish();
    }

}
