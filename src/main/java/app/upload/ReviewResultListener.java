package app.upload;

/**
 * Runs when the review flow finishes, whatever the outcome: it stores false for the review flag
 * and closes the dialog.
 */
public class ReviewResultListener implements ob.a_2<Void> {
	public final ReviewDialog dialog;

	public ReviewResultListener(ReviewDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void a(ob.o_2 task) {
		this.dialog.editor.putBoolean("fenralix_review_flag", false);
		this.dialog.editor.commit();
		this.dialog.dismiss();
	}
}
