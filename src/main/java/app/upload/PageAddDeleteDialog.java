/*
 * Confirmation dialog that shows a title and two page/price pairs and has up to three exits.
 * Confirm sets confirmed, the optional no-show button sets noShowClicked, and cancel only
 * dismisses, so callers read the two flags after dismissal. onCreate copies the constructor's
 * values into the views. The back key and outside touches are both disabled, so the dialog closes
 * only through its buttons.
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

public class PageAddDeleteDialog extends Dialog {
	public String title;
	public String leftPage;
	public String leftPrice;
	public String rightPage;
	public String rightPrice;
	public String confirmLabel = "";
	public String cancelLabel = "";

	public int pendingCount = 0;
	public boolean confirmed = false;
	public boolean noShowClicked = false;

	public boolean showNoShow = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_page_add_delete);
		setCanceledOnTouchOutside(false);

		TextView txtNoShow = findViewById(R.id.btnNoShow);
		// INVISIBLE rather than GONE keeps the hidden button's space in the layout.
		txtNoShow.setVisibility(showNoShow ? View.VISIBLE : View.INVISIBLE);

		TextView txtTitle = findViewById(R.id.txtTitle);
		txtTitle.setText(title);

		TextView txtLeftPage = findViewById(R.id.txtLeftPage);
		txtLeftPage.setText(leftPage);

		TextView txtLeftPrice = findViewById(R.id.txtLeftPrice);
		txtLeftPrice.setText(leftPrice);

		TextView txtRightPage = findViewById(R.id.txtRightPage);
		txtRightPage.setText(rightPage);

		TextView txtRightPrice = findViewById(R.id.txtRightPrice);
		txtRightPrice.setText(rightPrice);

		// With both labels non-empty, both buttons are shown with these texts.
		if (confirmLabel != null && cancelLabel != null && !confirmLabel.equals("") && !cancelLabel.equals("")) {
			((Button)findViewById(R.id.btnConfirm)).setText(confirmLabel);
			((Button)findViewById(R.id.btnCancel)).setText(cancelLabel);
		}
		else {
			// With at most one label given, only btnCancel stays visible and shows whichever label
			// is non-empty. If neither label is given, it keeps the text from its layout.
			findViewById(R.id.btnConfirm).setVisibility(View.GONE);

			if (confirmLabel != null && !confirmLabel.equals(""))
				((Button)findViewById(R.id.btnCancel)).setText(confirmLabel);

			if (cancelLabel != null && !cancelLabel.equals(""))
				((Button)findViewById(R.id.btnCancel)).setText(cancelLabel);
		}

		// The listener is attached even when btnConfirm is GONE; it simply cannot be tapped then.
		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmed = true;
				dismiss();
			}
		});

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves confirmed and noShowClicked false, which is how callers detect a cancel.
				dismiss();
			}
		});

		findViewById(R.id.btnNoShow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noShowClicked = true;
				dismiss();
			}
		});
	}

	/**
	 * The empty override ignores the back key, so only the buttons can close the dialog.
	 */
	@Override
	public void onBackPressed() {
	}

	public PageAddDeleteDialog(Context context,
									  String title,
									  String leftPage,
									  String leftPrice,
									  String rightPage,
									  String rightPrice,
									  String confirmLabel,
									  String cancelLabel,
									  boolean showNoShow) {
		super(context);

		this.title = title;
		this.leftPage = leftPage;
		this.leftPrice = leftPrice;
		this.rightPage = rightPage;
		this.rightPrice = rightPrice;
		this.confirmLabel = confirmLabel;
		this.cancelLabel = cancelLabel;
		this.showNoShow = showNoShow;
	}
}
