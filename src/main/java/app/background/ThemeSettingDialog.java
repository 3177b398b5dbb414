/*
 * Presets the download filter and sort order from onlyDownload and hotSelected. It writes the
 * controls back into those fields only when btnConfirm is pressed. btnCancel closes the dialog and
 * leaves the fields untouched.
 */
package app.background;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;

import fenralix.app.R;

/**
 * 테마 목록 설정 다이얼로그.
 *  - chkOnlyDownload: 다운로드한 것만 보기
 *  - radioHot: 인기순, radioNew: 최신순
 * 선택 상태는 멤버 변수로 들고 있다가 확인을 누르면 갱신하고, 확인/취소로 닫는다.
 */
public class ThemeSettingDialog extends Dialog {
	public RadioButton btnHot;
	public RadioButton btnNew;
	public CheckBox btnOnlyDownload;
	public boolean hotSelected = true;	// true 인기순, false 최신순
	public boolean onlyDownload = false;

	public ThemeSettingDialog(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.dlg_theme_setting);

		btnOnlyDownload = findViewById(R.id.chkOnlyDownload);
		btnHot = findViewById(R.id.radioHot);
		btnNew = findViewById(R.id.radioNew);

		// These fields must be set before onCreate runs, because it reads them here to preset the
		// controls.
		if (onlyDownload) {
			btnOnlyDownload.setChecked(true);
		}
		// Only the new-order button is checked here. When hotSelected is true, the layout's own
		// initial check state stands.
		if (!hotSelected) {
			btnNew.setChecked(true);
		}

		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onlyDownload = btnOnlyDownload.isChecked();
				hotSelected = btnHot.isChecked();
				dismiss();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
