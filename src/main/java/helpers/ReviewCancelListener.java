/*
 * Button listener of the review question. Only the dialog is dismissed; nothing is started and the
 * activity is not touched.
 */
package helpers;

import android.app.Activity;
import android.content.DialogInterface;

/** "No review": closes the question and leaves the screen as it is. */
public final class ReviewCancelListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public ReviewCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
