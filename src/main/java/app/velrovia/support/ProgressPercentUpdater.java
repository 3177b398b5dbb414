/*
 * Runnable that, on whatever thread runs it, posts work to the task's handler, which sets the
 * dialog's percent label from the task's percent field as read when that posted work runs.
 */
package app.velrovia.support;

import android.widget.TextView;

import fenralix.app.R;

public class ProgressPercentUpdater implements Runnable {

    public final VelroViaDownloadDialog.FileDownloadTask task;

    public ProgressPercentUpdater(VelroViaDownloadDialog.FileDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // UI
        task.handler.post(new Runnable() {
            @Override
            public void run() {
                TextView txtPercentValue =  ((TextView) task.dialog.findViewById(R.id.txtPercentValue));
                // The int cast truncates, so a percent of 66.67 is shown as "66%".
                txtPercentValue.setText((int)task.percent + "%");
            }
        });
    }
}
