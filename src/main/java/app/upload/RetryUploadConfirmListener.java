/*
 * Handles the confirm button of the retry upload dialog by recording the confirmation on that
 * dialog and then closing it.
 */
package app.upload;

import android.view.View;

public final class RetryUploadConfirmListener implements View.OnClickListener
{
	public final RetryUploadDialog dialog;

	@Override
	public final void onClick(View view)
	{
		// The flag is set before dismiss so dismiss listeners see the confirmed result.
		this.dialog.confirmed = true;
		this.dialog.dismiss();
	}

	public RetryUploadConfirmListener(RetryUploadDialog dialog)
	{
		this.dialog = dialog;
	}
}
