/*
 * Runs on its own thread and posts one text update to the dialog's handler, so the percent view is
 * changed on that handler's thread.
 */
package fenralix.app.mask;

import android.widget.TextView;

import app.text.TextFormatter;

import fenralix.app.R;

// Shows the download percent on the dialog through its handler.
public class PercentUpdater implements Runnable {
    public final MaskDownloadDialog dialog;
    public final float percent;

    public PercentUpdater(MaskDownloadDialog dialog, float percent) {
        this.dialog = dialog;
        this.percent = percent;
    }

    @Override
    public void run() {

        // The int cast truncates the percent, so 37.5 shows as 37 and 99.9 as 99.
        dialog.handler.post(new Runnable() {
            public void run() {
                TextView txtPercent = dialog.findViewById(R.id.txtPercentValue);
                TextFormatter.setText(new StringBuilder(), (int) percent, "%", txtPercent);
            }
        });
    }
}
