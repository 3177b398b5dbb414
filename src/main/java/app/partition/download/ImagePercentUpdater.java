/*
 * Shows the image download task's current percent in the owning dialog's percent label, as a whole
 * number followed by a percent sign. XmlDownloadTask's sibling, ImageDownloadTask, starts one of
 * these on a new thread for each progress update. The thread only posts the view change.
 */
package app.partition.download;

import android.widget.TextView;

import fenralix.app.R;

//====================================================================
//= IO-Thread Task: ImagePercentUpdater.
//====================================================================
public class ImagePercentUpdater implements Runnable {
    public final PartitionDownloadDialog.ImageDownloadTask task;

    //====================================================================
    //= constructor.
    //====================================================================
    public ImagePercentUpdater (PartitionDownloadDialog.ImageDownloadTask task) {
        this.task = task;
    }

    //====================================================================
    //= Runnable interface method definition.
    //====================================================================
    @Override
    public void run() {
        // The handler is created when the task is constructed, which happens in the confirm click
        // handler. The posted runnable therefore updates the view on that thread's looper rather
        // than on this worker thread.
        task.handler.post(new Runnable() {
            @Override
            public void run() {
                TextView tv = task.owner.findViewById(R.id.txtPercentValue);
                // The cast truncates the float, so a percent of 37.9 is shown as 37%.
                tv.setText(new StringBuilder().append((int)task.percent).append("%").toString());
            }
        });
    }
}
