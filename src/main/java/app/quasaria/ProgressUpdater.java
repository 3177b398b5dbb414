/*
 * Carries one percentage from the download task and posts it to the dialog's handler, which writes
 * it into txtPercentValue as whole-number percent text.
 */
package app.quasaria;

import android.widget.TextView;

import app.text.TextFormatter;
import fenralix.app.R;

public class ProgressUpdater implements Runnable {

    public final ProductDownloadDialog dialog;

    public final float percent;

    public ProgressUpdater(ProductDownloadDialog dialog, float percent) {
        this.dialog = dialog;
        this.percent = percent;
    }

    @Override
    public void run() {
        dialog.handler.post(new Runnable() {
            @Override
            public void run() {
                TextView tvPercent = dialog.findViewById(R.id.txtPercentValue);
                // The cast truncates, so 99.9 shows as 99.
                TextFormatter.setText(new StringBuilder(), (int) percent, "%", tvPercent);
            }
        });
    }
}
