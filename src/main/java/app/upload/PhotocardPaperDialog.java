/*
 * Shows four paper choices, highlights the one matching paperType, and gives each row and the
 * close button a listener built with this dialog. paperType 0, 1 and 2 select the MP, GP and SP
 * borders, and any other value selects RP. Nothing in this class sets selected, so it stays false
 * unless one of those listeners changes it.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

public class PhotocardPaperDialog extends Dialog {
	public boolean selected = false;
	/**
	 * Index of the chosen paper; onCreate reads it only to pick the highlighted border.
	 */
	public int paperType = 0;

	public PhotocardPaperDialog() {
		super(null);
	}

	public PhotocardPaperDialog(Context context, int paperType) {
		super(context);

		this.paperType = paperType;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(fenralix.app.R.layout.dlg_photocard_paper);
		// Tapping outside dismisses the dialog; this class does not change selected or paperType
		// on that path.
		this.setCanceledOnTouchOutside(true);

		// Exactly one of the four borders gets the purple drawable and the other three get gray.
		// Example: paperType 2 highlights SP, while paperType 7 or -1 falls to the last branch and
		// highlights RP.
		if ((this.paperType == 0)) {
			findViewById(fenralix.app.R.id.layoutBorderMP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_purple);
			findViewById(fenralix.app.R.id.layoutBorderGP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_gray);
			findViewById(fenralix.app.R.id.layoutBorderSP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_gray);
			findViewById(fenralix.app.R.id.layoutBorderRP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_gray);
		}
		else if ((this.paperType == 1)) {
			findViewById(fenralix.app.R.id.layoutBorderMP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_gray);
			findViewById(fenralix.app.R.id.layoutBorderGP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_purple);
			findViewById(fenralix.app.R.id.layoutBorderSP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_gray);
			findViewById(fenralix.app.R.id.layoutBorderRP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_gray);
		}
		else if ((this.paperType == 2)) {
			findViewById(fenralix.app.R.id.layoutBorderMP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_gray);
			findViewById(fenralix.app.R.id.layoutBorderGP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_gray);
			findViewById(fenralix.app.R.id.layoutBorderSP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_purple);
			findViewById(fenralix.app.R.id.layoutBorderRP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_gray);
		}
		else {
			findViewById(fenralix.app.R.id.layoutBorderMP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_gray);
			findViewById(fenralix.app.R.id.layoutBorderGP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_gray);
			findViewById(fenralix.app.R.id.layoutBorderSP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_gray);
			findViewById(fenralix.app.R.id.layoutBorderRP).setBackgroundResource(fenralix.app.R.drawable.bg_radius_deep_purple);
		}

		// The close button and the four rows each get their own listener instance built with this
		// dialog; the RP row uses SelectConfirmListener rather than a numbered option listener.
		findViewById(fenralix.app.R.id.btnClose).setOnClickListener(
				new DismissClickListener(this)
		);

		findViewById(fenralix.app.R.id.layoutMP).setOnClickListener(
				new Option0Listener(this)
		);

		findViewById(fenralix.app.R.id.layoutGP).setOnClickListener(
				new Option1Listener(this)
		);

		findViewById(fenralix.app.R.id.layoutSP).setOnClickListener(
				new Option2Listener(this)
		);

		findViewById(fenralix.app.R.id.layoutRP).setOnClickListener(
				new SelectConfirmListener(this)
		);
	}
}
