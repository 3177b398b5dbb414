/*
 * Click handler that clears the dialog's hasChanged flag and then closes it, so a dismiss listener
 * reads false.
 */
package app.upload;

import android.view.View;

public class PhotoCardCloseListener implements View.OnClickListener
{
	/**
	 * Cancel handler for PhotoCardDialog: clears hasChanged so the owner treats the dismissal as
	 * no change.
	 */
	public final PhotoCardDialog dialog;

	public PhotoCardCloseListener(PhotoCardDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) 
	{
		dialog.hasChanged = false;
		dialog.dismiss();
	}
}
