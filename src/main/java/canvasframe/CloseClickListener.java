/*
 * Sends a close-button tap to the activity's back handling, so closing and pressing Back take the
 * same path, including any cancel prompt.
 */
package canvasframe;

import android.view.View;

import fenralix.app.canvas.CanvasFrameMakeProductActivity;

/** The close button of the make-product screen asks, like Back, whether to cancel. */
public class CloseClickListener implements View.OnClickListener {

    public final CanvasFrameMakeProductActivity activity;

    public CloseClickListener(CanvasFrameMakeProductActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
