/*
 * Opens a font size dialog, passing 9, 30 and the activity's current fontSize. On confirmation,
 * the chosen size is stored on the activity, shown in fontSizeView and applied to editText in dp
 * units. Cancelling changes nothing.
 */
package fenralix.app.photobook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;

import app.upload.PhotoBookFontSizeDialog;

public class TextSizeDialogListener implements View.OnClickListener {

	public final InputTextActivity1 activity;

	public TextSizeDialogListener(InputTextActivity1 act) {
		this.activity = act;
	}

	@Override
	public void onClick(View v) {

		Dialog dialog = new PhotoBookFontSizeDialog(activity.context, 9, 30, activity.fontSize);
		dialog.show();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				PhotoBookFontSizeDialog dlg = (PhotoBookFontSizeDialog) dialog;
				if (dlg.confirmed) {
					activity.fontSize = dlg.selectedSize;
					activity.fontSizeView.setText(activity.fontSize + "");
					activity.editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.fontSize);
				}
			}
		});

	}

}
