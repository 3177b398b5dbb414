/*
 * Shows a guide dialog whose close and OK buttons both go to the dialog's own onClick; after
 * dismissal, callers read confirmed to tell OK from close.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class FrameGuideDialog extends Dialog implements View.OnClickListener {
	public boolean confirmed = false;

	public FrameGuideDialog() {
		super(null);
	}

	public FrameGuideDialog(Context context) {
		super(context);
	}

	@Override
	public void onClick(View view) {
		// btnClose dismisses with confirmed unchanged, btnOk sets confirmed before dismissing, and
		// a click from any other view id is ignored without dismissing.
		int id = view.getId();
		if (id != fenralix.app.R.id.btnClose) {
			if (id != fenralix.app.R.id.btnOk) {
				return;
			}
			this.confirmed = true;
		}

		this.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(fenralix.app.R.layout.dlg_frame_guide);

		findViewById(fenralix.app.R.id.btnClose).setOnClickListener(this);
		findViewById(fenralix.app.R.id.btnOk).setOnClickListener(this);

	}
}
