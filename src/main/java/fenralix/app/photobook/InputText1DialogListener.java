/*
 * Shows a font picker seeded with the activity's loaded fonts and current font path, and acts only
 * when the picker is confirmed. A chosen font with a positive volume must pass a second, download
 * confirmation dialog before the activity's DownloadFontTask runs for it. Any other chosen font is
 * stored on the activity and applied at once.
 */
package fenralix.app.photobook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import app.model.Settings;

import app.upload.FontDownloadDialog;
import app.upload.PhotoBookFontSelectDialog;

public class InputText1DialogListener implements View.OnClickListener {

	public final InputTextActivity1 activity;

	public InputText1DialogListener(InputTextActivity1 act) {
		this.activity = act;
	}

	@Override
	public void onClick(View v) {

		Dialog dialog = new PhotoBookFontSelectDialog(activity.context, activity.loadedFonts, activity.selectedFont.path);
		dialog.show();

		// The listener is attached after show(); this works because the dismissal callback is
		// delivered later on the UI thread, after this method has returned.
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

									// DownloadFontTask is an inner class of the activity, so it
									// must be created through the activity instance; selectedFont
									// is the final value captured from the outer callback.
									InputTextActivity1.DownloadFontTask task = activity.new DownloadFontTask();
									task.font = selectedFont;
									task.execute();
								}
							}
						});
					}
					else {
						activity.selectedFont = selectedFont;
						activity.applyFontStyle();
					}
				}
			}
		});
	}
}
