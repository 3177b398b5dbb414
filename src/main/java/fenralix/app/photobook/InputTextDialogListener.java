/*
 * Opens the font picker for InputTextActivity with its fontList and current font path. A confirmed
 * pick with a positive volume first asks for download confirmation and then runs the activity's
 * FontDownloadTask. Any other confirmed pick replaces activity.font and calls applyFont().
 * Cancelling either dialog leaves the activity unchanged.
 */
package fenralix.app.photobook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import app.model.Settings;

import app.upload.FontDownloadDialog;
import app.upload.PhotoBookFontSelectDialog;

/**
 * Listener for handling input from PhotoBookFontSelectDialog
 */
public class InputTextDialogListener implements View.OnClickListener {

	public final InputTextActivity activity;

	public InputTextDialogListener(InputTextActivity act) {
		this.activity = act;
	}

	@Override
	public void onClick(View v) {

		Dialog dialog = new PhotoBookFontSelectDialog(activity.context, activity.fontList, activity.font.path);
		dialog.show();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				final PhotoBookFontSelectDialog fontSelectDlg = (PhotoBookFontSelectDialog) dialog;
				if (fontSelectDlg.confirmed) {
					final Settings selectedFont = fontSelectDlg.selectedFont;
					if (selectedFont.volume > 0) {
						Dialog dlgFont = new FontDownloadDialog(activity.context, selectedFont);
						dlgFont.show();

						dlgFont.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {

								FontDownloadDialog dlg = (FontDownloadDialog) dialog;
								if (dlg.confirmed) {

									InputTextActivity.FontDownloadTask task = activity.new FontDownloadTask();
									task.font = selectedFont;
									task.execute();
								}
							}
						});
					}
					else {
						// Only fonts with a volume of zero or less are assigned here; this
						// listener never sets activity.font on the download path.
						activity.font = selectedFont;
						activity.applyFont();
					}
				}
			}
		});


	}

}
