/*
 * Runs on its own thread and posts to the task's handler, so the percentage label is set on the
 * handler's thread from the task's current percent.
 */
package app.printsquare2;

import android.widget.TextView;

import app.text.TextFormatter;

public class ProgressRunnable implements Runnable {
    public final PrintDownloadDialog.DownloadTask task;

    public ProgressRunnable(PrintDownloadDialog.DownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.handler.post(new Runnable() {
            @Override
            public void run() {
                TextView textView = task.dialog.percentText;
                // The cast truncates, so 49.9 is shown as 49%.
                TextFormatter.setText( new StringBuilder(), (int)task.percent, "%", textView );
            }
        });
    }
}
