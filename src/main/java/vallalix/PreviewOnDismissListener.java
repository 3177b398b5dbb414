/*
 * Opens VallaLixPreviewActivity when a LabeledConfirmDialog closes with its confirmed flag set,
 * passing the edit activity's static template as the "namestickertemplate" extra; a dismissal
 * without confirmation does nothing.
 */
package vallalix;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.vallalix.VallaLixEditActivity;
import fenralix.app.vallalix.VallaLixPreviewActivity;

import app.upload.LabeledConfirmDialog;

public class PreviewOnDismissListener implements DialogInterface.OnDismissListener {
		
	public final VallaLixEditActivity activity;
		
	public PreviewOnDismissListener(VallaLixEditActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The cast assumes this listener is attached only to a LabeledConfirmDialog; any other dialog
		// throws ClassCastException.
		LabeledConfirmDialog cd = (LabeledConfirmDialog) dialog;
		
		// confirmed is read only at dismiss time, so it must already be set when the dialog is
		// dismissed.
		if (cd.confirmed) {
			
			Intent intent = new Intent(activity, VallaLixPreviewActivity.class);
			intent.putExtra("namestickertemplate", VallaLixEditActivity.template);
	        activity.startActivity(intent);
		}
	}
}
