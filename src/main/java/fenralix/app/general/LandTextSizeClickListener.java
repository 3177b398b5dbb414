/*
 * Opens a font size dialog for InputTextLandActivity, given 9, 30 and the current fontSize, and
 * applies the chosen size only when the dialog is confirmed.
 */
package fenralix.app.general;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;

import app.text.TextFormatter;

import app.upload.PhotoBookFontSizeDialog;

public class LandTextSizeClickListener implements View.OnClickListener {
	public final InputTextLandActivity activity;
	
	public LandTextSizeClickListener(InputTextLandActivity activity)
	{
		this.activity = activity;
		
	}
	
    public void onClick(View v)
    {

		PhotoBookFontSizeDialog dialog = new PhotoBookFontSizeDialog(activity.context, 9, 30, activity.fontSize);
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				PhotoBookFontSizeDialog selected = (PhotoBookFontSizeDialog)dialog;
				if(selected.confirmed) {
					// The new size is stored, shown in fontSizeView through TextFormatter, and set
					// on editText in dip units, so the label and the editor agree.
					activity.fontSize = selected.selectedSize;
					TextFormatter.setText(new StringBuilder(), activity.fontSize, "", activity.fontSizeView);
					activity.editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.fontSize);
				}
			}
		});  
    }

}
