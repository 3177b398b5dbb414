/*
 * A borderless dialog that walks the user through two full-width guide images in a ViewFlipper,
 * paged by swiping or by the OK button. The Close button stores a false
 * "fenralix_photoprint_guide" flag in shared preferences before dismissing. The public step field
 * decides whether OK pages forward or closes.
 */
package app.printpreview;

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

import fenralix.app.R;

import app.render.AppUtils;
import app.render.FlipperTouchListener;

public class PhotoPrintGuideDialog extends Dialog{

	public ViewFlipper flipper;
	public FlipperTouchListener touchHandler;
	public Context context;
	public int step = 0;

	public PhotoPrintGuideDialog(Context context) {
		super(context);
		this.context = context;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));

		setCanceledOnTouchOutside(false);

		setContentView(R.layout.dlg_photoprint_guide);

		findViewById(R.id.txtOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While step is 0, OK pages forward through the touch listener instead of closing;
				// any other value dismisses.
				if(step == 0){
					touchHandler.showNext();
				} else {
					dismiss();
				}
			}
		});
		
		findViewById(R.id.txtClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("fenralix_photoprint_guide", false);
				// commit writes synchronously, so the flag is stored before the dialog is
				// dismissed.
				editor.commit();
				
				dismiss();
			}
		});
		
		flipper = findViewById(R.id.flipper);
		// Clearing the flipper's children leaves only the two pages added below.
		flipper.removeAllViews();
		
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.item_image, null);
		ImageView image = view.findViewById(R.id.image);
		// This cast requires the image's parent in item_image to be a LinearLayout; the 300dp
		// height becomes pixels for the screen density.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) image.getLayoutParams();
		param.height = AppUtils.dipToPx(context, 300.0F);
		image.setLayoutParams(param);
		
		image.setImageResource(R.drawable.photoprint_guide2);
		// Pages show in the order they are added, so photoprint_guide2 is the first page.
		flipper.addView(view);
		
		view = inflater.inflate(R.layout.item_image, null);
		image = view.findViewById(R.id.image);
		param = (LinearLayout.LayoutParams) image.getLayoutParams();
		param.height = AppUtils.dipToPx(context, 300.0F);
		image.setLayoutParams(param);
		
		image.setImageResource(R.drawable.photoprint_guide1);
		flipper.addView(view);

		// One listener serves both swipe gestures and the OK button's showNext call.
		touchHandler = new FlipperTouchListener(context, flipper);
		flipper.setOnTouchListener(touchHandler);

	}
}
