/*
 * On upload cancellation, cancels the owner's task, allowing interruption, then runs
 * ShowDialogTask on the UI thread.
 */
package app.upload;

import android.app.Activity;

import app.upload.UploadCancelCallback;

public final class TaskCallback implements UploadCancelCallback
{
	public final UploadDialog owner;

	@Override
	public final void onCancel()
	{
		// The owner's context must be an Activity, or the cast below fails.
		owner.uploadTask.cancel(true);
		((Activity)owner.context).runOnUiThread(new ShowDialogTask(owner));
	}

	public TaskCallback(UploadDialog owner)
	{
		this.owner = owner;
	}
}
