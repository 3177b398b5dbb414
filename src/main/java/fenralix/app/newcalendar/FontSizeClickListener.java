/*
 * Opens a font-size picker limited to 9–30 and seeded with the activity's current size. When the
 * picker is dismissed with confirmation, the chosen size is written back into the activity's
 * public `fontSize` field, shown in its size label and applied to the edit field in dp units. The
 * listener changes activity state only through those public fields.
 */
package fenralix.app.newcalendar;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;

import app.text.TextFormatter;
import app.upload.PhotoBookFontSizeDialog;

public class FontSizeClickListener implements View.OnClickListener {
    public final InputTextActivity2 activity;

    public FontSizeClickListener(InputTextActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PhotoBookFontSizeDialog dialog = new PhotoBookFontSizeDialog(
                activity.mContext, 9, 30, activity.fontSize);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PhotoBookFontSizeDialog dlg = (PhotoBookFontSizeDialog) dialog;
                // Dismissing without confirming leaves the activity's size, label and text field
                // exactly as they were.
                if (dlg.confirmed) {
                    activity.fontSize = dlg.selectedSize;
                    TextFormatter.setText(
                            new StringBuilder(), activity.fontSize, "", activity.txtFontSize);
                    activity.editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.fontSize);
                }
            }
        });
    }
}
