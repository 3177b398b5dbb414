/*
 * Refreshes the download dialog's percent text from the task's progressPercent, posting the view
 * update through the task's handler so it runs on that handler's thread rather than on the thread
 * that calls run.
 */
package norvevex;

import android.widget.TextView;

import app.text.TextFormatter;

import fenralix.app.R;

public class PercentUpdater implements Runnable {
	public final PrintProductDownloadDialog.ImageDownloadTask task;
	
	public PercentUpdater(PrintProductDownloadDialog.ImageDownloadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.handler.post(new Runnable()
        {
           	public void run()
           	{
           		TextView txtPercent = task.dialog.findViewById(R.id.txtPercentValue);
	        		  StringBuilder builder = new StringBuilder();
	      			  // The cast truncates, so 37.5 percent is shown as 37.
	      			  int temp_ProgressPercentInt = (int)task.progressPercent; 
	      				
	      			  TextFormatter.setText(builder, temp_ProgressPercentInt, "%", txtPercent);
           	}
        });
	}

}
