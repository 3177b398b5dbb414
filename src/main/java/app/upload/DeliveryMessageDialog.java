/*
 * Displays a plain-text message in a title-less dialog with a transparent window, using the
 * delivery layout, and closes when its confirm text is tapped.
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
 * Shows a single message with one confirm button; the text is read once in onCreate, so changing
 * message afterwards does not update a dialog already created.
 */
public class DeliveryMessageDialog extends Dialog
{
	public String message;

	public DeliveryMessageDialog(Context context, String message)
	{
		super(context);

		this.message = message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, because window features
		// cannot change once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Clearing the window background removes the default dialog frame, so only what the layout
		// draws is visible.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_delivery);

		TextView txtMsg = findViewById(R.id.txtMsg);
		txtMsg.setText(message);

		findViewById(R.id.txtConfirm).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Confirm only dismisses; no result is reported back to the caller.
				DeliveryMessageDialog.this.dismiss();
			}
		});
	}
}
