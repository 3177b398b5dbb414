/*
 * Lets the user choose a font for InputTextPortraitActivity through a selection dialog that starts
 * on the current font path. The choice is handled only when the dialog is dismissed as confirmed.
 */
package fenralix.app.general;

import android.content.DialogInterface;
import android.view.View;

import app.model.Settings;

import app.upload.PhotoBookFontSelectDialog;

public class PortraitTextColorClickListener implements View.OnClickListener {

	public final InputTextPortraitActivity activity;
	
	public PortraitTextColorClickListener(InputTextPortraitActivity activity)
	{
		this.activity = activity;
	}
	
    public void onClick(View v)
    {
    	PhotoBookFontSelectDialog dialog = new PhotoBookFontSelectDialog(activity.context, activity.availableFonts, activity.selectedFont.path);
		dialog.show();
		dialog.setOnDismissListener(
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PhotoBookFontSelectDialog selected = (PhotoBookFontSelectDialog) dialog;
						if(selected.confirmed) {
							Settings font = selected.selectedFont;
							// A quality of 10 sends the font to DownloadFontTask. Any other value
							// replaces selectedFont and calls applyFont straight away.
							if (font.quality == 10)
							{
								InputTextPortraitActivity.DownloadFontTask task = activity.new DownloadFontTask();
								task.font = font;
								task.execute(new Void[0]);
							}
							else
							{
								activity.selectedFont = font;
								activity.applyFont();
							}
						}
					}
		});
    }
}
