/*
 * Forwards every click on the view it is attached to into the page manage activity's
 * onBackPressed, so that view acts like the back key.
 */
package help;

import android.view.View;

import fenralix.app.newphotobook.PhotoBookPageManageActivity;

public class PageManageCloseListener implements View.OnClickListener {

    public final PhotoBookPageManageActivity activity;

    public PageManageCloseListener(PhotoBookPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
