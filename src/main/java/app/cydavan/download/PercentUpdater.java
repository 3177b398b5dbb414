/*
 * Runs on a worker thread started for each progress update and posts back to the task's handler,
 * which writes the task's percent, truncated to an int (99.9 shows as 99) with a % sign, into the
 * dialog's percent label.
 */
package app.cydavan.download;

import android.widget.TextView;

import app.text.TextFormatter;

import fenralix.app.R;

public class PercentUpdater implements Runnable {

    public final CydaVanDownloadDialog.DownloadProgressTask task;

    public PercentUpdater(CydaVanDownloadDialog.DownloadProgressTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.handler.post(new Runnable() {
            @Override
            public void run() {
                TextFormatter.setText(
                        new StringBuilder(), (int) task.percent, "%",
                        task.dialog.findViewById(R.id.txtPercentValue)
                );
            }
        });
    }
}
