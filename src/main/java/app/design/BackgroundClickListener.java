/*
 * Handles a tap on a background thumbnail: the second view tag indexes availableItems, whose first
 * cover attrName becomes the dialog's selectedXml before the dialog is dismissed.
 */
package app.design;

import android.view.View;

import fenralix.app.R;

public class BackgroundClickListener implements View.OnClickListener {

	public final BackgroundDialog dialog;

	public BackgroundClickListener(BackgroundDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		int type = (Integer) v.getTag(R.string.KEY_PARAM_1);
		int index = (Integer) v.getTag(R.string.KEY_PARAM_2);

		dialog.selectedXml = dialog.availableItems.get(index).coverItems.get(0).attrName;
		dialog.dismiss();
	}
}
