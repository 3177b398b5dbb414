/*
 * Opens a single-choice list of sizeLabels with the current sizeIndex checked; picking an entry
 * passes its index to setFontSize, which updates the size and its label, and then closes the list.
 */
package fenralix.app.photoedit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public class FontSizeClickListener implements View.OnClickListener {

    public final SelectTextFontColorActivity activity;

    public FontSizeClickListener(SelectTextFontColorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);

        builder.setSingleChoiceItems(activity.sizeLabels, activity.sizeIndex,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        activity.setFontSize(which);

                        dialog.dismiss();
                    }
                });

        builder.show();
    }
}
