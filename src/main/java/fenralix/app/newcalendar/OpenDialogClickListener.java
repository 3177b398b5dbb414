/*
 * Lets the user pick a font: opens a selection dialog seeded with the activity's font list and the
 * current font's path. On confirmation, a font whose `volume` is positive first goes through a
 * download dialog and, if confirmed there too, is handed to the activity's `FontDownloadTask`. Any
 * other font is applied at once through `activity.font` and `setFont`. Nested dismiss listeners
 * chain the dialogs, so each step runs only when the one before it was confirmed.
 */
package fenralix.app.newcalendar;

import android.content.DialogInterface;
import android.view.View;

import app.model.Settings;
import app.upload.FontDownloadDialog;
import app.upload.PhotoBookFontSelectDialog;

public class OpenDialogClickListener implements View.OnClickListener {
    public final InputTextActivity2 activity;

    public OpenDialogClickListener(InputTextActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        PhotoBookFontSelectDialog dialog =
                new PhotoBookFontSelectDialog(
                        activity.mContext,
                        activity.fontCardList,
                        activity.font.path);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PhotoBookFontSelectDialog dlg = (PhotoBookFontSelectDialog) dialog;
                if (dlg.confirmed) {
                    // `final` so the nested download listener can still reach the chosen font
                    // after the first dialog is gone.
                    final Settings selected = dlg.selectedFont;
                    if (selected.volume > 0) {
                        FontDownloadDialog dialog2 = new FontDownloadDialog(activity.mContext, selected);
                        dialog2.show();
                        dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                FontDownloadDialog dlg = (FontDownloadDialog) dialog;
                                if (dlg.confirmed) {
                                    // Created as an inner instance of the activity; `font` is
                                    // assigned before `execute`, so it is in place before the task
                                    // starts.
                                    InputTextActivity2.FontDownloadTask task = activity.new FontDownloadTask();
                                    task.font = selected;
                                    task.execute(new Void[0]);
                                }
                            }
                        });
                    } else {
                        // The font must be stored before `setFont` is called, which then applies
                        // it.
                        activity.font = selected;
                        activity.setFont();
                    }
                }
            }
        });
    }
}
