/*
 * Reports a failed rating with a short "Rating Failed" toast on the context reached through
 * parent.task.dialog, and does not show the exception.
 */
package app.upload;

import android.widget.Toast;

public class RatingFailureListener implements ob.FailureCallback {
    public final RatingTask parent;

    public RatingFailureListener(RatingTask parent) {
        this.parent = parent;
    }

    @Override
    public void onFailure(Exception e) {
        String msg = "Rating Failed";
        Toast.makeText(parent.task.dialog.context, msg, Toast.LENGTH_SHORT).show();
    }
}
