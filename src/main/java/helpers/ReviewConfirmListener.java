/*
 * A dialog click listener that holds an activity and, on any button, launches a market: view of
 * the activity's own package.
 */
package helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** "Write a review": opens the app's page in the store. */
public final class ReviewConfirmListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public ReviewConfirmListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and button index are ignored, and the package name is read at click time.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
