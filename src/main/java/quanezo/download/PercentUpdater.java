/*
 * Posts through the task's Handler, so the dialog's percent label is set on that Handler's thread,
 * not on the thread running this.
 */
package quanezo.download;

import android.widget.TextView;

import app.text.TextFormatter;

import fenralix.app.R;

public class PercentUpdater implements Runnable
{
	public final ProductDownloadDialog.ResourceCheckTask task;
	
	public PercentUpdater(ProductDownloadDialog.ResourceCheckTask task)
	{
		this.task = task;
	}
	
	@Override
	public void run()
	{
		task.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				TextView txt = task.getDialog().findViewById(R.id.txtPercentValue);
				// The cast truncates, so 66.67 shows as 66.
				TextFormatter.setText(new StringBuilder(), (int) task.progressPercent, "%", txt);
			}
		});
	}
}
