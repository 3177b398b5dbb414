/*
 * Asks how pages should be ordered and leaves the choice in pageOrder for the caller to read after
 * the dialog closes: txtOrderPage gives 2 and txtOrderPhoto gives 1.
 */
package app.background;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fenralix.app.R;

public class PageOrderDialog extends Dialog{
	/**
	 * Stays -1 when the dialog is closed by an outside touch or by back without a choice.
	 */
	public int pageOrder = -1;

	public PageOrderDialog(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.dlg_page_order);
		setCanceledOnTouchOutside(true);
		findViewById(R.id.txtOrderPage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pageOrder = 2;
				dismiss();
			}
		});
		findViewById(R.id.txtOrderPhoto).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pageOrder = 1;
				dismiss();
			}
		});
	}
}
