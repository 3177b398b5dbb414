/*
 * Closes the page-management screen without keeping changes: on tap it sets RESULT_CANCELED for
 * the activity's caller and then finishes that activity, so the result is in place before finish.
 */
package app.background;

import android.app.Activity;
import android.view.View;

import fenralix.app.photobook.PhotoBookPageManageActivity;

public class CancelPageManageClickListener implements View.OnClickListener {
    public final PhotoBookPageManageActivity activity;

    public CancelPageManageClickListener(PhotoBookPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
