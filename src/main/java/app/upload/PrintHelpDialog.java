/*
 * Help dialog that shows one of five help images chosen by helpType. Confirm sets confirmed and
 * dismisses, while cancel only dismisses. helpType must be set before the first show, since
 * onCreate reads it.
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
import android.widget.ImageView;

import fenralix.app.R;

public class PrintHelpDialog extends Dialog {

	public ImageView helpImage;
	public Button confirmButton;
	public Button cancelButton;

	/**
	 * Defaults to 1, which selects printhelp01.
	 */
	public int helpType = 1;
	public boolean confirmed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_print_help);
		setCanceledOnTouchOutside(false);

		helpImage = findViewById(R.id.imgHelp);
		confirmButton = findViewById(R.id.btnConfirm);
		cancelButton = findViewById(R.id.btnCancel);

		// Values outside 1 to 5 match no case and leave the image from the layout.
		switch (helpType) {
			case 5:
				helpImage.setImageResource(R.drawable.printhelp05);
				break;
			case 4:
				helpImage.setImageResource(R.drawable.printhelp04);
				break;
			case 3:
				helpImage.setImageResource(R.drawable.printhelp03);
				break;
			case 2:
				helpImage.setImageResource(R.drawable.printhelp02);
				break;
			case 1:
				helpImage.setImageResource(R.drawable.printhelp01);
				break;
		}

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmed = true;
				dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back takes the default cancel path, leaving confirmed false.
		super.onBackPressed();
	}

	public PrintHelpDialog(Context context) {
		super(context);
		confirmed = false;
	}
}
