package book;

import android.content.DialogInterface;

import app.upload.ConfirmDialog;

import fenralix.app.instagrambook.InstagramBookThemeMainActivity;

/**
 * On dismissal, if the ConfirmDialog's confirmed flag is set, cancels the activity's downloads
 * before finishing it. Any other dialog type makes the cast throw ClassCastException.
 */
public class ThemeDismissListener implements DialogInterface.OnDismissListener {

    public final InstagramBookThemeMainActivity activity;

    public ThemeDismissListener(InstagramBookThemeMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ConfirmDialog confirmDlg = (ConfirmDialog) dialog;
        if (confirmDlg.confirmed) {
            InstagramBookThemeMainActivity.cancelDownloads(activity);
            activity.finish();
        }
    }
}
