/*
 * Runs a two-step font choice from a click: a selection dialog preloaded with the current font
 * path, then, only for fonts whose volume is positive, a download confirmation that starts a
 * FontDownloadTask bound to the activity. Fonts whose volume is not positive are assigned to
 * selectedFont and applied at once; on the download path this listener leaves selectedFont
 * untouched and hands the font to the task.
 */
package fenralix.app.newphotobook;

import android.content.DialogInterface;
import android.view.View;

import app.model.Settings;

import app.upload.FontDownloadDialog;
import app.upload.PhotoBookFontSelectDialog;

// PhotoBookFontSelectDialog 닫힐 때: 폰트 선택 후 다운로드 필요 여부 확인
// volume > 0 (다운로드 필요): FontDownloadDialog → FontDownloadTask 실행
// 그 외: 즉시 적용 (applyFont 호출)
public class ConfirmTaskClickListener implements View.OnClickListener {
    public final InputTextActivity1 activity;

    public ConfirmTaskClickListener(InputTextActivity1 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // 폰트 선택 다이얼로그 열기
        PhotoBookFontSelectDialog dialog = new PhotoBookFontSelectDialog(
                activity.context, activity.fontList, activity.selectedFont.path);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                PhotoBookFontSelectDialog dialog = (PhotoBookFontSelectDialog) dlg;
                if (dialog.confirmed) {
                    // 폰트를 선택했으면 다운로드가 필요한지 확인
                    final Settings settings = dialog.selectedFont;

                    if (settings.volume > 0) {
                        FontDownloadDialog dialog2 = new FontDownloadDialog(activity.context, settings);
                        dialog2.show();
                        dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dlg) {
                                FontDownloadDialog dialog2 = (FontDownloadDialog) dlg;
                                if (dialog2.confirmed) {
                                    // The qualified new binds the task to this activity, since
                                    // FontDownloadTask is an inner class of InputTextActivity1.
                                    InputTextActivity1.FontDownloadTask task2 = activity.new FontDownloadTask();
                                    task2.font = settings;
                                    task2.execute();
                                }
                            }
                        });
                    } else {
                        activity.selectedFont = settings;
                        activity.applyFont();
                    }
                }
            }
        });
    }
}
