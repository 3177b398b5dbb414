/*
 * Opens a font picker for InputTextLandActivity with the current font path preselected. When the
 * dialog is dismissed with confirmation, it either applies the chosen font directly or downloads
 * it first.
 */
package fenralix.app.general;

import android.content.DialogInterface;
import android.view.View;

import app.model.Settings;

import app.upload.PhotoBookFontSelectDialog;

public class LandTextColorClickListener implements View.OnClickListener
{
	public final InputTextLandActivity activity;
	
	public LandTextColorClickListener(InputTextLandActivity activity)
	{
		this.activity = activity;
	}
	
    public void onClick(View v)
    {
    	PhotoBookFontSelectDialog dialog = new PhotoBookFontSelectDialog(activity.context, activity.availableFonts, activity.currentFont.path);
		dialog.show();
		dialog.setOnDismissListener(
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PhotoBookFontSelectDialog selected = (PhotoBookFontSelectDialog) dialog;
						if(selected.confirmed) {
							Settings font = selected.selectedFont;
							// Fonts with quality 10 go through FontDownloadTask instead of being
							// applied here. Any other font becomes currentFont, and applyFont runs
							// at once.
							if (font.quality == 10)
							{
								InputTextLandActivity.FontDownloadTask task = activity.new FontDownloadTask();
								task.font = font;
								task.execute(new Void[0]);
							}
							else
							{
								activity.currentFont = font;
								activity.applyFont();
							}
						}
					}
		});
    }
}
