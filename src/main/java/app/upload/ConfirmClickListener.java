/*
 * Click handler that marks the TransparentPaperDialog as selected, resets its borderIndex to 0,
 * and dismisses it.
 */
package app.upload;

import android.view.View;

public class ConfirmClickListener implements View.OnClickListener {
	public final TransparentPaperDialog dialog;

	@Override
	public void onClick(View view) {
		// Both fields are set before dismiss, so anything reacting to the dismissal sees the new
		// values.
		this.dialog.selected = true;
		this.dialog.borderIndex = 0;
		this.dialog.dismiss();
	}

	public ConfirmClickListener(TransparentPaperDialog dialog) {
		this.dialog = dialog;
	}
}
