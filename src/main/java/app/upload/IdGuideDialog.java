/*
 * Two-page guide in a ViewFlipper that the user can swipe through or step through with OK.
 * onCreate inflates both pages from the same item layout and picks the first page's image from
 * idType. It then attaches a FlipperTouchListener, which both the swipe gestures and the OK button
 * use to advance. Close saves a false flag in shared preferences before dismissing.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import app.render.AppUtils;
import app.render.FlipperTouchListener;
import fenralix.app.R;

public class IdGuideDialog extends Dialog {

	public Context context;
	public ViewFlipper flipper;
	public int pageIndex = 0;
	public FlipperTouchListener touchListener;
	/**
	 * Must be non-null, because onCreate calls equals on it. Only the value id3 switches the first
	 * page to its alternate image.
	 */
	public String idType;

	public IdGuideDialog(Context context, String idType) {
		super(context);
		this.context = context;
		this.idType = idType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Outside taps are ignored, so the guide closes only through OK or Close.
		this.setCanceledOnTouchOutside(false);
		this.setContentView(R.layout.dlg_id_guide);

		findViewById(R.id.txtOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While pageIndex is 0, OK advances the flipper through the same touch listener
				// used for swipes. Otherwise it dismisses the dialog.
				if (pageIndex == 0)
					touchListener.showNext();
				else
					IdGuideDialog.this.dismiss();
			}
		});

		findViewById(R.id.txtClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores false under fenralix_id_guide. commit writes synchronously, so the value is
				// saved before the dialog goes away.
				SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = pref.edit();
				ed.putBoolean("fenralix_id_guide", false);
				ed.commit();				
				IdGuideDialog.this.dismiss();
			}
		});

		flipper = findViewById(R.id.flipper);
		// Clears any views the layout placed in the flipper, so it holds exactly the two pages
		// added below.
		flipper.removeAllViews();		
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View item = li.inflate(R.layout.item_image, null);
		ImageView img = item.findViewById(R.id.image);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)img.getLayoutParams();
		// The page image gets a fixed height of 220 dip, converted to pixels for the screen's
		// density.
		lp.height = AppUtils.dipToPx(context, 220.0F);
		img.setLayoutParams(lp);
		if (idType.equals("id3"))
			img.setImageResource(R.drawable.id_guide_1_1);
		else
			img.setImageResource(R.drawable.id_guide_1);
		
		flipper.addView(item);

		item = li.inflate(R.layout.item_image, null);
		img = item.findViewById(R.id.image);
		lp = (LinearLayout.LayoutParams)img.getLayoutParams();
		lp.height = AppUtils.dipToPx(context, 220.0F);
		img.setLayoutParams(lp);
		img.setImageResource(R.drawable.id_guide_2);
		flipper.addView(item);		
		touchListener = new FlipperTouchListener(context, flipper);
		flipper.setOnTouchListener(touchListener);
	}

}
