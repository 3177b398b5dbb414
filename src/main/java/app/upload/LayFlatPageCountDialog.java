/*
 * Shows a fixed notice built from the paper spec's maxPages: the limit is formatted into the
 * message text, and the only control, the close button, dismisses the dialog.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fenralix.app.R;
import fenralix.app.newphotobook.BookSpec;

/**
 * Notice dialog telling the user the page limit for the given paper spec.
 */
public class LayFlatPageCountDialog extends Dialog{

	/**
	 * Read in onCreate, so it must be non-null when the dialog is shown.
	 */
	public BookSpec.PaperSpec parent;
	private ArrayList<String> pageList = new ArrayList<String>();

	public LayFlatPageCountDialog(Context context, BookSpec.PaperSpec p) {
		super(context);
		this.parent = p;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because the window's title feature cannot change once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The shown limit is parent.maxPages plus 2. For example, 100 is shown as 102.
		setContentView(R.layout.dlg_photobook_rayplate_pagecnt);
		((TextView) findViewById(R.id.tvInfo)).setText(String.format("%d페이지까지만 제작이 가능하며\n초과된 페이지는 삭제됩니다.", Integer.valueOf(parent.maxPages).intValue()+2));
		((RelativeLayout)findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayFlatPageCountDialog.this.dismiss();
				
			}
		});
	}
}
