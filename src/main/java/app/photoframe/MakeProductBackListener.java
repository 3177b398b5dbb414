/*
 * Routes the close button through the activity's Back handling, so both paths ask the same cancel
 * question.
 */
package app.photoframe;

import android.view.View;

import fenralix.app.newphotoframe.PhotoFrameMakeProductActivity;

/** The close button of the make-product screen asks, like Back, whether to cancel. */
public class MakeProductBackListener implements View.OnClickListener {

    public final PhotoFrameMakeProductActivity activity;

    public MakeProductBackListener(PhotoFrameMakeProductActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Delegates to onBackPressed instead of finishing directly, so any confirmation logic
        // there also applies to the button.
        activity.onBackPressed();
    }
}
