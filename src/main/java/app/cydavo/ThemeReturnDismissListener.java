/*
 * When the confirm dialog is dismissed with confirmation, opens CydaVoThemeMainActivity with the
 * theme's volume and the cover type as extras, then finishes the settings activity. An unconfirmed
 * dismissal does nothing.
 */
package app.cydavo;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.ConfirmDialog;

import fenralix.app.cydavo.CydaVoPhotoSettingActivity;
import fenralix.app.cydavo.CydaVoThemeMainActivity;

public class ThemeReturnDismissListener implements DialogInterface.OnDismissListener {

	public final CydaVoPhotoSettingActivity activity;
	public ThemeReturnDismissListener(CydaVoPhotoSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		
		if (((ConfirmDialog)dialog).confirmed) {
			
			Intent intent = new Intent(activity, CydaVoThemeMainActivity.class);
			intent.putExtra("PRIVATE_IC", activity.theme.volume);
			intent.putExtra("PACK_COVER_TYPE", activity.coverType);
			activity.startActivity(intent);
			activity.finish();
		}
  	}
}
