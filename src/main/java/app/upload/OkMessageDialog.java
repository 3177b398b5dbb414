/*
 * Shows a titleless alert with the constructor's message and one button. The button only closes
 * the dialog and reports nothing back to the caller.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

/**
 * Plain alert showing one message with a single confirm button that only dismisses.
 */
public class OkMessageDialog extends Dialog {

	public String message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature is requested before setContentView, the order Android requires for
		// window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the layout alone draw the visible box.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_alert);

		TextView txtContent = findViewById(R.id.txtContent);
		// The message is read at creation time, so changing the field later does not update a
		// shown dialog.
		txtContent.setText(message);

		View btnConfirm = findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public OkMessageDialog(Context context, String message) {
		super(context);
		this.message = message;
	}
}
