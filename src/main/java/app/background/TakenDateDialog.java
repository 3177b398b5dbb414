/*
 * Lets the user pick one of two taken-date display styles. The current style is highlighted and
 * disabled, so only the other one can be tapped. The choice comes back in dateType and changed.
 */
package app.background;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

//사진촬영날짜보기양식선택
public class TakenDateDialog extends Dialog{
	/**
	 * 0 selects txtTakenDate1 and 1 selects txtTakenDate2. Any non-zero value passed in is drawn
	 * the same way as 1.
	 */
	public int dateType = 0;
	/**
	 * Stays false when the dialog is closed by an outside touch, which lets the caller tell a pick
	 * from a dismissal.
	 */
	public boolean changed = false;

	public TakenDateDialog(Context context, int t) {
		super(context);
		dateType = t;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.dlg_set_takendate);
		setCanceledOnTouchOutside(true);
		if(dateType==0) {
			((TextView)findViewById(R.id.txtTakenDate2)).setTextColor(Color.parseColor("#ffffff"));
			findViewById(R.id.txtTakenDate2) .setEnabled(true);
			((TextView)findViewById(R.id.txtTakenDate1)).setTextColor(Color.parseColor("#009ce1"));
			findViewById(R.id.txtTakenDate1). setEnabled(false);
		}
				else {
			((TextView)findViewById(R.id.txtTakenDate2)).setTextColor(Color.parseColor("#009ce1"));
			findViewById(R.id.txtTakenDate2) .setEnabled(false);
			((TextView)findViewById(R.id.txtTakenDate1)).setTextColor(Color.parseColor("#ffffff"));
			findViewById(R.id.txtTakenDate1).setEnabled(true);
		}
		findViewById(R.id.txtTakenDate1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changed = true;
				dateType = 0;
				dismiss();
			}
		});
		findViewById(R.id.txtTakenDate2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changed = true;
				dateType = 1;
				dismiss();
			}
		});

	}
}
