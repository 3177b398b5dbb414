/*
 * Two-choice dialog that lets the user pick a deletion or an undeletion option, then confirm or
 * cancel. The chosen option lives in deletionMode. The constructor seeds it and a tap on either
 * row changes it. Each change is mirrored on screen by updateOptionViews. OK sets confirmed before
 * dismissing, while Cancel only dismisses, so the caller reads confirmed and deletionMode once the
 * dialog is gone.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import fenralix.app.R;

public class CartSettingDialog extends Dialog {
	// 1 selects the deletion option, 0 the undeletion option
	public int deletionMode;
	/**
	 * Only the OK button sets this. Cancel or any other dismissal leaves it false.
	 */
	public boolean confirmed = false;

	public CartSettingDialog(Context context, int mode) {
		super(context);
		deletionMode = mode;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_cart_setting);
        findViewById(R.id.layoutDeletion).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				deletionMode = 1;
				updateOptionViews();
			}
		});
        findViewById(R.id.layoutUndeletion).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				deletionMode = 0;
				updateOptionViews();
			}
		});
        
        findViewById(R.id.txtOk).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				confirmed = true;
				dismiss();
			}
		});
        findViewById(R.id.txtCancel).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        
        // Draws the starting highlight so it matches the mode passed to the constructor before the
        // user taps anything.
        updateOptionViews();
	}
	
	/**
	 * Any value other than 1 is drawn as the undeletion option. For example, a mode of 2
	 * highlights the undeletion row and greys the deletion row.
	 */
	public final void updateOptionViews() {
		if (deletionMode == 1) {
			((ImageView)findViewById(R.id.imageDeletion)).setImageResource(R.drawable.icon_option_on);
			((ImageView)findViewById(R.id.imageUndeletion)).setImageResource(R.drawable.icon_option_off);
			((TextView)findViewById(R.id.txtDeletion)).setTextColor(Color.parseColor("#F04124"));
			((TextView)findViewById(R.id.txtUndeletion)).setTextColor(Color.parseColor("#999999"));
		}
		else {
			((ImageView)findViewById(R.id.imageDeletion)).setImageResource(R.drawable.icon_option_off);
			((ImageView)findViewById(R.id.imageUndeletion)).setImageResource(R.drawable.icon_option_on);
			((TextView)findViewById(R.id.txtDeletion)).setTextColor(Color.parseColor("#999999"));
			((TextView)findViewById(R.id.txtUndeletion)).setTextColor(Color.parseColor("#F04124"));			
		}
	}
}
