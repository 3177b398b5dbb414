/*
 * A runnable that XmlDownloadTask starts on its own thread for each progress update. It passes the
 * label change to the task's handler, which shows the task's percent as a whole number with a
 * percent sign in the dialog's percent text view.
 */
package app.partition.download;

import android.widget.TextView;

import fenralix.app.R;

//====================================================================
//= IO-Thread Task: XmlPercentUpdater.
//====================================================================
public class XmlPercentUpdater implements Runnable {
    public final PartitionDownloadDialog.XmlDownloadTask task;

    //====================================================================
    //= constructor.
    //====================================================================
    public XmlPercentUpdater (PartitionDownloadDialog.XmlDownloadTask task) {
        this.task = task;
    }

    //====================================================================
    //= Runnable interface method definition.
    //====================================================================
    @Override
    public void run() {
        // The handler was built with the task in the confirm click handler, so the posted code
        // runs on that thread's looper and not on this worker thread.
        task.handler.post(new Runnable() {
            @Override
            public void run() {
                TextView tv = task.owner.findViewById(R.id.txtPercentValue);
                // Casting truncates rather than rounds, so 66.7 is shown as 66%.
                tv.setText(new StringBuilder().append((int)task.percent).append("%").toString());
            }
        });
    }
}
