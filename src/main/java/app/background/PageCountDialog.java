/*
 * Offers two page counts, 24 and 40. The option matching the count passed in is highlighted and
 * disabled. Tapping the other option stores its count in selectedCount and closes the dialog.
 */
package app.background;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

public class PageCountDialog extends Dialog implements android.view.View.OnClickListener {
	public int pageCount = 24;
	/**
	 * Starts equal to the passed count, so closing the dialog with an outside touch returns the
	 * old value unchanged.
	 */
	public int selectedCount = 24;

	public PageCountDialog(Context context, int pcount) {
		super(context);
		pageCount = pcount;
		selectedCount = pcount;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setCanceledOnTouchOutside(true);

		setContentView(R.layout.dlg_set_pagecount);

		// Any count other than 24 highlights the second option. For example, 30 marks the 40
		// option as current and leaves 24 tappable.
		if(pageCount==24) {
			((TextView) findViewById(R.id.txtPageCount1)).setTextColor(Color.parseColor("#38bb38"));
			((TextView) findViewById(R.id.txtPageCount1)).setEnabled(false);
			((TextView)findViewById(R.id.txtPageCount2)).setTextColor(Color.parseColor("#afafaf"));
			findViewById(R.id.txtPageCount2).setEnabled(true);}
		else {
			((TextView) findViewById(R.id.txtPageCount2)).setTextColor(Color.parseColor("#38bb38"));
			((TextView) findViewById(R.id.txtPageCount2)).setEnabled(false);
			((TextView) findViewById(R.id.txtPageCount1)).setTextColor(Color.parseColor("#afafaf"));
			findViewById(R.id.txtPageCount1).setEnabled(true);
		}
		findViewById(R.id.txtPageCount1).setOnClickListener(new View.OnClickListener() {
			// txtPageCount1 stands for 24 and txtPageCount2 for 40, the same pairing the check
			// above uses.
			public void onClick(View v) {
				selectedCount = 24;
				dismiss();
			}
		});
		findViewById(R.id.txtPageCount2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedCount = 40;
				dismiss();
			}
		});

	}

	public void onClick(View view) {
		Log.e("DlgSetPageCount", "OnClick Listener");
	}
}
