/*
 * Runnable started on a new thread for each progress update; it posts back to the task's
 * main-thread handler, which then writes the task's current percent, truncated, plus "%" into
 * txtPercentValue.
 */
package app.print;

import android.widget.TextView;

import app.text.TextFormatter;

import fenralix.app.R;

public class ProgressUpdater implements Runnable {
	public final ProductDownloadDialog.ProductCopyTask task;

	public ProgressUpdater(ProductDownloadDialog.ProductCopyTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.handler.post(new Runnable() {
			@Override
			public void run() {
				TextView textPercent = task.dialog.findViewById(R.id.txtPercentValue);
				TextFormatter.setText(new StringBuilder(), (int) task.percent, "%", textPercent);
			}
		});
	}
}
