/*
 * Click handler that clears the DesignChangeDialog's selected flag before dismissing it, so code
 * reacting to the dismissal reads false.
 */
package app.upload;

import android.view.View;

public class CloseClickListener implements View.OnClickListener {
	public final DesignChangeDialog dialog;

	@Override
	public void onClick(View view) {
		this.dialog.selected = false;
		this.dialog.dismiss();
	}

	public CloseClickListener(DesignChangeDialog dialog) {
		this.dialog = dialog;
	}
}
