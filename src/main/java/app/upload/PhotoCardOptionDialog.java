/*
 * Two-choice picker dialog in which option holds the current choice, drawn in onCreate as a lit
 * radio image with orange text. Tapping either row overwrites option with 0 or 1 and dismisses.
 * The close text dismisses without touching option, so after dismissal the caller reads option to
 * get either the new choice or the one it passed in.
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

public class PhotoCardOptionDialog extends Dialog {

	public int option;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_transparent_photocard_option);

		View txtClose = findViewById(R.id.txtClose);
		txtClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves option unchanged.
				dismiss();
			}
		});

		findViewById(R.id.layoutType1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				option = 0;
				dismiss();
			}
		});

		findViewById(R.id.layoutType2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				option = 1;
				dismiss();
			}
		});

		// Any value other than 0 highlights the second row, so option 1 and option 5 both render
		// as type 2.
		if (option == 0) {
			((ImageView)findViewById(R.id.imageType1)).setImageResource(R.drawable.radio_btn_on);
			((ImageView)findViewById(R.id.imageType2)).setImageResource(R.drawable.radio_btn_off);
			((TextView)findViewById(R.id.txtType1)).setTextColor(Color.parseColor("#E2572A"));
			((TextView)findViewById(R.id.txtType2)).setTextColor(Color.parseColor("#848484"));
		}
		else {
			((ImageView)findViewById(R.id.imageType2)).setImageResource(R.drawable.radio_btn_on);
			((ImageView)findViewById(R.id.imageType1)).setImageResource(R.drawable.radio_btn_off);
			((TextView)findViewById(R.id.txtType2)).setTextColor(Color.parseColor("#E2572A"));
			((TextView)findViewById(R.id.txtType1)).setTextColor(Color.parseColor("#848484"));
		}
	}

	public PhotoCardOptionDialog(Context context, int option) {
		super(context);
		// Read by onCreate to pick the initially highlighted row, so it must be set before the
		// first show.
		this.option = option;
	}

	public PhotoCardOptionDialog() {
		super(null);
	}
}
