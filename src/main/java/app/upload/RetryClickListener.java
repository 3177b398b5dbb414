/*
 * Retry button handler for RetryDialog: when a callback is set, it reaches the owning UploadModel
 * through the callback's handler and calls retry. It dismisses in every case.
 */
package app.upload;

import android.view.View;

import app.upload.RetryCallback;

public final class RetryClickListener implements View.OnClickListener {

	public final RetryDialog dialog;

	@Override
	public final void onClick(View view) {
		RetryDialog retryDialog = this.dialog;
		RetryDialog.Callback callback = retryDialog.callback;
		if (callback != null) {
			// Assumes the callback is a RetryCallback whose handler is an
			// UploadModel.RetryHandler; any other type throws ClassCastException.
			UploadModel model = ((UploadModel.RetryHandler) ((RetryCallback) callback).handler).owner;
			model.retry();
		}

        retryDialog.dismiss();
	}

	public RetryClickListener(RetryDialog dialog) {
		this.dialog = dialog;
	}
}
