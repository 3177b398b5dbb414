/*
 * When a layout-choice dialog closes with confirmation, stores the chosen layout code on the
 * activity's frame and on the first cover item of its book. It then reloads the book in the owning
 * task's mode.
 */
package fenralix.app.diagonal;

import android.content.DialogInterface;

import app.upload.DiagonalLayoutDialog;

public class ImageFrameDismissListener implements DialogInterface.OnDismissListener {
	public final DiagonalEditActivity.LayoutListTask owner;
	
	public ImageFrameDismissListener(DiagonalEditActivity.LayoutListTask owner) {
		this.owner = owner;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		DiagonalLayoutDialog dlg = (DiagonalLayoutDialog) dialog;
		if(dlg.confirmed) {
			owner.activity.frame.layoutXml = dlg.selectedCode;
			// coverItems must hold at least one entry, since get(0) throws on an empty list.
			owner.activity.frame.book.coverItems.get(0).attrName = dlg.selectedCode;
			owner.activity.new BookLoadTask(owner.mode).execute();
		}
	}
}
