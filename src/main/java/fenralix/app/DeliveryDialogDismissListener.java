/*
 * Reacts to the closing of a delivery info dialog by its result code. Result 1 stores false for
 * "pref_info_order_delivery" in the "fenralix_photo" preferences, result 2 opens
 * OrderDetailActivity for this order, and any other result does nothing. The host task supplies
 * the activity used in both cases.
 */
package fenralix.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.upload.DeliveryInfoDialog;

public class DeliveryDialogDismissListener implements DialogInterface.OnDismissListener {

	public final QuestionListActivity.InquiryListTask host;
	/**
	 * Order JSON whose "order_no" is read only when the dialog closes with result 2.
	 */
	public final JSONObject order;

	public DeliveryDialogDismissListener(QuestionListActivity.InquiryListTask inquiryListTask,
			JSONObject lastOrderData) {
		this.host = inquiryListTask;
		this.order = lastOrderData;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		DeliveryInfoDialog deliveryDialog = (DeliveryInfoDialog)dialog;
		
		// 1: confirmed, 2: open the order's delivery details
		if (deliveryDialog.result == 1) {
			SharedPreferences prefs = host.activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("pref_info_order_delivery", false);
			editor.commit();
		} else if (deliveryDialog.result == 2) {

			try {
                // A missing "order_no" throws JSONException, which is caught and ignored below, so
                // no activity opens.
                String order_no = order.getString("order_no");

                Intent intent = new Intent(host.activity, OrderDetailActivity.class);
                intent.putExtra("order_no", order_no);
                host.activity.startActivity(intent);
                host.activity.overridePendingTransition(0, 0);
            } catch (JSONException e) {}
        }
	}

}
