/*
 * Finishes font selection on the settings screen. A confirmed font with a positive volume first
 * needs a download: a second dialog asks for it and, if confirmed, starts the activity's
 * FontDownloadTask for that font. A font with volume zero or less is applied directly, stored on
 * the activity with its path shown in the font name text. A cancelled selection changes nothing.
 */
package fenralix.app.photobook;

import android.app.Dialog;
import android.content.DialogInterface;

import app.model.Settings;

import app.upload.FontDownloadDialog;
import app.upload.FontSelectDialog;

public class SettingDismissListener implements android.content.DialogInterface.OnDismissListener
{
	public final PhotoBookSettingActivity activity;
	
	public SettingDismissListener(PhotoBookSettingActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		FontSelectDialog dlg = (FontSelectDialog)dialog;
		if (dlg.confirmed) {
			// Declared final so the inner dismiss listener can hand the same font to the download
			// task.
			final Settings font = dlg.selectedFont;
			if (font.volume > 0) {
				Dialog d = new FontDownloadDialog(activity, font);
				d.show();
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						FontDownloadDialog dlg = (FontDownloadDialog)dialog;
						if (dlg.confirmed) {
							PhotoBookSettingActivity.FontDownloadTask downloadTask = activity.new FontDownloadTask();
							downloadTask.font = font;
							downloadTask.execute();
						}
					}
				});
			} else {
				activity.selectedFont = font;
				activity.fontNameText.setText(font.path);
			}
		}
	}
};
