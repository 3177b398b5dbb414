package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import fenralix.app.R;

/**
 * Non-cancelable on outside touch, and shows an animated loading icon from a raw resource.
 */
public class LoadingDialog extends Dialog {
	
	public LoadingDialog(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_new_loading);
    	
		ImageView imgView = (ImageView)findViewById(R.id.imgLoading);
		p3.c_2 target = new p3.c_2(imgView);
		// Loads R.raw.loading_icon into the image view through the target wrapping imgView.
		s2.c_2.e(getContext()).l(R.raw.loading_icon).t(target);
        setCanceledOnTouchOutside(false);
	}
}
