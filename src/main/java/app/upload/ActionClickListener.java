/*
 * Routes a click by its kind code. For kind 0 the target is a RetryDialog: if it has a callback,
 * the dialog that owns that callback's upload task is dismissed first, then the RetryDialog
 * itself. Any other kind treats the target as the calendar activity and sends it a back press.
 */
package app.upload;

import android.view.View;

import app.upload.RetryCallback;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_DesignUpdateActivity;

public final class ActionClickListener implements View.OnClickListener {
	public final int kind;
	public final Object target;

	public ActionClickListener(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		switch (kind) {
			case 0:
				RetryDialog cDlg = ((RetryDialog)target);
				RetryDialog.Callback callback = cDlg.callback;
				if (null != callback) {
					UploadDialog.UploadTask listener = (UploadDialog.UploadTask) ((RetryCallback) callback).listener;
					listener.outer.dismiss();
				}

				cDlg.dismiss();

				return;

			default:
				CalendarS8_DesignUpdateActivity activity
						= ((CalendarS8_DesignUpdateActivity)target);

				int s = CalendarS8_DesignUpdateActivity.initialCode;
				activity.onBackPressed();
				return;

		}
	}
}
