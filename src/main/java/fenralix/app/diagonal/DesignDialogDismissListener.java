/*
 * Applies the options chosen in an option dialog to the editing activity's frame once the dialog
 * closes with confirmation. It then picks a layout file from the option type and starts a book
 * reload so the new settings take effect.
 */
package fenralix.app.diagonal;

import android.content.DialogInterface;

import app.upload.OptionDialog;

public class DesignDialogDismissListener implements DialogInterface.OnDismissListener {
	public final DiagonalEditActivity.LayoutListTask owner;
	
	public DesignDialogDismissListener(DiagonalEditActivity.LayoutListTask owner) {
		this.owner = owner;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		OptionDialog dlg = (OptionDialog) dialog;
		if(dlg.confirmed) {
			owner.activity.frame.direction = dlg.orientation;
			owner.activity.frame.size = dlg.size;
			owner.activity.frame.option = dlg.finish;
			owner.activity.frame.type = dlg.optionType;
			owner.activity.frame.price = dlg.price;
			
			// Option type "mat" selects the second layout file, and every other type falls back to
			// the first.
			if(dlg.optionType.equals("mat")) {
				owner.activity.frame.layoutXml = "a1_wood_diagona_layout002.xml";
			}
			else {
				owner.activity.frame.layoutXml = "a1_wood_diagona_layout001.xml";
			}
			
			// The reload reuses the mode of the task that opened the dialog. Because it runs only
			// on confirmation, a cancelled dialog leaves the frame untouched.
			owner.activity.new BookLoadTask(owner.mode).execute();
		}
	}
}
