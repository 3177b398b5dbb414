/*
 * Runnable that shows a download task's current percentage in the dialog's percent label.
 */
package app.cydavan.download;

import android.widget.TextView;

import app.text.TextFormatter;

import fenralix.app.R;

public class ProgressUpdater implements Runnable {
	public final CydaVanHardBumperDownloadDialog.HardDownloadTask task;

    public ProgressUpdater(CydaVanHardBumperDownloadDialog.HardDownloadTask pdrop) {
        task = pdrop;
    }
 
    @Override
    public void run() {
		// Posting to the task's handler runs the view update on that handler's thread, so run
		// itself may be called from a worker thread.
		task.handler.post(new Runnable() {
			@Override
			public void run() {
				TextView t = ((TextView) task.dialog.findViewById(R.id.txtPercentValue));
				// The cast truncates, so a percent of 42.7 is passed as 42 with the % suffix.
				TextFormatter.setText(new StringBuilder(), (int) task.percent, "%", t);
			}
		});
    }
}
