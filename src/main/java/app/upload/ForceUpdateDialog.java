/*
 * Update prompt dialog that shows the content text it was given and sizes its frame to 90% of the
 * device width it was given. It sets updateClicked only when the update button is pressed. The
 * back key dismisses without setting the flag, so callers read updateClicked after dismissal to
 * tell the two exits apart.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import fenralix.app.R;

public class ForceUpdateDialog extends Dialog {
	public String content;
	public boolean updateClicked;
	public int deviceWidthPixel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_version_update_force);

		TextView txtContent = findViewById(R.id.tvContent);
		txtContent.setText(content);

		LinearLayout liFrame = findViewById(R.id.liFrame);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)liFrame.getLayoutParams();
		// For example, a 1080-pixel-wide device gives a frame 972 pixels wide; the int cast drops
		// any fraction.
		layoutParams.width = (int)(deviceWidthPixel * 0.9f);
		liFrame.setLayoutParams(layoutParams);

		findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateClicked = true;
				dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Replaces the default cancel path with a plain dismiss, leaving updateClicked false.
		dismiss();
	}

	public ForceUpdateDialog(Context context, String content, int deviceWidthPixel) {
		super(context);
		this.content = "";
		this.updateClicked = false;
		this.content = content;
		this.deviceWidthPixel = deviceWidthPixel;
	}
}
