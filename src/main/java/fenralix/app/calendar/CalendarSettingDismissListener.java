/*
 * Receives the result of a FontSelectDialog on the calendar settings screen. A confirmed font with
 * positive volume goes through a FontDownloadDialog and, if that is also confirmed, a
 * FontDownloadTask on the activity. Any other confirmed font is stored as the activity's selected
 * font and its path is shown at once.
 */
package fenralix.app.calendar;

import android.app.Dialog;
import android.content.DialogInterface;

import app.model.Settings;

import app.upload.FontDownloadDialog;
import app.upload.FontSelectDialog;

public class CalendarSettingDismissListener implements DialogInterface.OnDismissListener {

	public final CalendarSettingActivity activity;
	
	public CalendarSettingDismissListener(CalendarSettingActivity activityIn) {
		this.activity=activityIn;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		FontSelectDialog fontDialog = (FontSelectDialog)dialog;
		if (fontDialog.confirmed) {
			final Settings font = fontDialog.selectedFont;
			// 버전폰트(서버에 있는 폰트)가 선택된 경우 이름 저장하기 전에 폰트를 다운로드 받는다.
			if (font.volume>0) {
				Dialog dlg = new FontDownloadDialog(activity, font);
				dlg.show();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (((FontDownloadDialog)dialog).confirmed) {
							// FontDownloadTask is an inner class, so it is created through the
							// activity instance and is handed the font captured above.
							CalendarSettingActivity.FontDownloadTask task = activity.new FontDownloadTask();
							task.font = font;
							task.execute();
						}
					}
				});
			} else {
				activity.selectedFont = font;
				activity.fontNameText.setText(font.path);
			}
		}
	}

}
