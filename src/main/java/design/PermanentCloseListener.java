/*
 * Click handler that writes PhotoBtnGuide = "Y" into the activity's private preferences and then
 * hides the guide layout.
 */
package design;

import android.content.Context;
import android.view.View;

import fenralix.app.R;
import fenralix.app.photobtn.PhotoBtnEditActivity;

/** "Do not show again" on the photo button guide: remembers it under PhotoBtnGuide and hides it. */
public class PermanentCloseListener implements View.OnClickListener {

    public final PhotoBtnEditActivity activity;

    public PermanentCloseListener(PhotoBtnEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // commit() writes synchronously, so the flag is stored before the guide disappears.
        activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit().putString("PhotoBtnGuide", "Y").commit();
        activity.findViewById(R.id.layoutGuide).setVisibility(View.GONE);
    }
}
