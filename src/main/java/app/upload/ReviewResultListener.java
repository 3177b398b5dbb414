/*
 * Ends a review-flow launch by storing fenralix_review_flag as false through the dialog's editor
 * and then dismissing the dialog.
 */
package app.upload;

public class ReviewResultListener implements ob.OnCompleteListener<Void> {
	public final ReviewDialog dialog;

	public ReviewResultListener(ReviewDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onComplete(ob.Task task) {
		this.dialog.editor.putBoolean("fenralix_review_flag", false);
		this.dialog.editor.commit();
		this.dialog.dismiss();
	}
}
