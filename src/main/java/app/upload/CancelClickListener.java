/*
 * Click handler that marks the given TransparentPaperDialog as not selected, then dismisses it.
 */
package app.upload;

import android.view.View;

public class CancelClickListener implements View.OnClickListener {
	public final TransparentPaperDialog dialog;

	@Override
	public void onClick(View view) {
		this.dialog.selected = false;
		this.dialog.dismiss();
	}

	public CancelClickListener(TransparentPaperDialog dialog) {
		this.dialog = dialog;
	}
}
