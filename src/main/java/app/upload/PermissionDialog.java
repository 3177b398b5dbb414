/*
 * Shows a notice dialog with two images sized from the screen width; tapping the confirm image
 * stores the permission_alarm flag as true and closes it.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.render.AppUtils;
import fenralix.app.R;

/**
 * 권한 알림 변경 다이얼로그
 */
public class PermissionDialog extends Dialog
{
	public Context context;

	public PermissionDialog(Context context)
	{
		super(context);

		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Blurs the content behind the dialog.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.dlg_permission);

		// A 1080 px screen gives 880 px wide images: the alarm image is 880*562/512 = 965 tall and
		// the confirm image 880*71/512 = 122, keeping the source ratios.
		int imageWidth = AppUtils.getScreenWidth(context) - 200;

		ImageView imageAlarm = findViewById(R.id.imageAlarm);
		// The cast needs the images' parent to be a LinearLayout, or it throws ClassCastException.
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) imageAlarm.getLayoutParams();
		params1.width = imageWidth;
		params1.height = imageWidth * 562 / 512;
		imageAlarm.setLayoutParams(params1);

		ImageView imageConfirm = findViewById(R.id.imageConfirm);
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) imageConfirm.getLayoutParams();
		params2.width = imageWidth;
		params2.height = imageWidth * 71 / 512;
		imageConfirm.setLayoutParams(params2);

		findViewById(R.id.imageConfirm).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Sets the permission_alarm flag in the fenralix_photo preferences; commit writes
				// synchronously, so the flag is saved before the dialog closes.
				SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("permission_alarm", true);
				editor.commit();

				PermissionDialog.this.dismiss();
			}
		});
	}
}
