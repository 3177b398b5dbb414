/*
 * When an order-prepare info dialog closes confirmed, writes false for "pref_info_order_prepare"
 * in the "fenralix_photo" preferences through the task's activity. An unconfirmed close changes
 * nothing.
 */
package fenralix.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.upload.InfoOrderPrepareDialog;

public class PrepareDialogDismissListener implements DialogInterface.OnDismissListener {

	public final QuestionListActivity.InquiryListTask task;

    public PrepareDialogDismissListener(QuestionListActivity.InquiryListTask task) {
		this.task = task;
	}


    @Override
    public void onDismiss(DialogInterface dialog) {
    	InfoOrderPrepareDialog prepareDialog = (InfoOrderPrepareDialog)dialog;

    	if (prepareDialog.confirmed){
    		SharedPreferences prefs = task.activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("pref_info_order_prepare", false);
			// commit writes synchronously, and its boolean result is ignored.
			editor.commit();
		}
    }
}
