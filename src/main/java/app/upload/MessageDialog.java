/*
 * Shows a title-less alert with a transparent window background, the given message and one button
 * that only dismisses it.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import fenralix.app.R;

public class MessageDialog extends Dialog {

	public String message;

	public MessageDialog(Context context, String message) {
		super(context);
		this.message = message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clearing the window background leaves only what the dlg_alert layout draws.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.dlg_alert);

		TextView txt = findViewById(R.id.txtContent);
		txt.setText(message);

		Button btn = findViewById(R.id.btnConfirm);
		// The button label is set in code, replacing whatever text the layout gives it.
		btn.setText("취소");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageDialog.this.dismiss();
			}
		});

	}
}
