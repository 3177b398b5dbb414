/*
 * Receives the failure callback of the review request and reacts only by dismissing its dialog,
 * ignoring the exception itself.
 */
package app.upload;

/** Closes the review dialog when the review flow cannot be shown. */
public class ReviewFailureListener implements ob.OnFailureListener {
    public final ReviewDialog dialog;

    public ReviewFailureListener(ReviewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFailure(Exception exception) {
        dialog.dismiss();
    }
}
