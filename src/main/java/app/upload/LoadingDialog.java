/*
 * Borderless loading dialog that fills its image view with the raw loading_icon resource, loaded
 * through an image request manager bound to the dialog's context.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import fenralix.app.R;

public class LoadingDialog extends Dialog {
	
	public LoadingDialog(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_new_loading);
    	
		ImageView imgView = findViewById(R.id.imgLoading);
		imagetarget.ImageViewTarget target = new imagetarget.ImageViewTarget(imgView);
		imagerequest.ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(target);
        // Touches outside the window do not dismiss it.
        setCanceledOnTouchOutside(false);
	}
}
