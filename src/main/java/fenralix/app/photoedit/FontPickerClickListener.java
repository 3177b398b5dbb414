/*
 * Opens the font choice dialog for SelectTextFontColorActivity and acts on the result when it
 * closes. A confirmed font whose volume is above 0 first goes through FontDownloadDialog, and only
 * a confirmed download starts the activity's FontDownloader, which applies the font when it
 * finishes. Any other confirmed font is applied at once through selectedFont and applyFont.
 * Cancelling either dialog leaves the current font as it was.
 */
package fenralix.app.photoedit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import app.model.Settings;

import app.upload.FontDownloadDialog;

import app.upload.FontSelectDialog;

public class FontPickerClickListener implements View.OnClickListener {

    public final SelectTextFontColorActivity activity;

    public FontPickerClickListener(SelectTextFontColorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Dialog dialog = new FontSelectDialog(activity.context, activity.installedFonts, activity.selectedFont.version);
        dialog.show();
        // The dismiss listener is attached after show; it still fires, because dismissal happens
        // later on the UI thread.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (((FontSelectDialog) dialog).confirmed) {
                    final Settings font = ((FontSelectDialog) dialog).selectedFont;
                    if (font.volume > 0) {
                        Dialog downloadDialog = new FontDownloadDialog(activity.context, font);
                        downloadDialog.show();
                        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (((FontDownloadDialog) dialog).confirmed) {
                                    // FontDownloader is an inner class, so it is created through
                                    // the activity instance.
                                    SelectTextFontColorActivity.FontDownloader task = activity.new FontDownloader();
                                    task.font = font;
                                    task.execute();
                                }
                            }
                        });
                    } else {
                        activity.selectedFont = font;
                        activity.applyFont();
                    }
                }
            }
        });
    }
}
