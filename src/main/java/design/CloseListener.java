/*
 * Click handler that hides the photo button editor's guide layout by setting it GONE; unlike
 * PermanentCloseListener, it writes no preference.
 */
package design;

import android.view.View;

import fenralix.app.R;
import fenralix.app.photobtn.PhotoBtnEditActivity;

/** Closes the photo button guide for now; it shows again next time. */
public class CloseListener implements View.OnClickListener {

    public final PhotoBtnEditActivity activity;

    public CloseListener(PhotoBtnEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.findViewById(R.id.layoutGuide).setVisibility(View.GONE);
    }
}
