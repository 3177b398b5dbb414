package app.printpreview;

import android.content.DialogInterface;

import fenralix.app.photoprint.PrintOption1Activity;

import app.upload.OkCancelDialog;

/**
 * Applies the chosen copy count once the confirm dialog closes, and only if it was confirmed.
 */
public class PrintCountDismissListener implements DialogInterface.OnDismissListener {

	public final PrintOption1Activity activity;
	public final int copies;

	public PrintCountDismissListener(PrintOption1Activity activity, int copies) {
		this.activity = activity;
		this.copies = copies;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Assumes the listener is attached only to a OkCancelDialog, or the cast throws.
		OkCancelDialog dlg = (OkCancelDialog) dialog;
		//OK 버튼 클릭인 경우.
		if (dlg.confirmed) {
			activity.currentPage.copies = copies;
			// The "%,d" format groups thousands, so 1200 is shown as "1,200".
			activity.countText.setText(String.format("%,d", Integer.valueOf(copies)));
		}

	}
}
