/*
 * Forwards every click on the view it is attached to into the activity's onBackPressed, so that
 * view acts like the back key.
 */
package help;

import android.view.View;

import fenralix.app.newphotobook.PhotoBookMakeProductActivity;

public final class BackPressListener implements View.OnClickListener {

    public final PhotoBookMakeProductActivity activity;

    public BackPressListener(PhotoBookMakeProductActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onBackPressed();
    }
}
