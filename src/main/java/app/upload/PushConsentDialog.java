/*
 * Shows a push-notification consent receipt with the sender, today's date as the consent date, and
 * whether receiving was accepted or refused. A single confirm button dismisses it.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Calendar;

import fenralix.app.R;

public class PushConsentDialog extends Dialog {
	/**
	 * Held as a Boolean object. onCreate unboxes it to choose the result line, so a null value
	 * throws a NullPointerException there.
	 */
	public Boolean isAccept;
	
	public PushConsentDialog(Context context, Boolean accept) {
		super(context);
		this.isAccept = accept;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.dlg_confirm_pushenable);
		
		Calendar calendar = Calendar.getInstance();

		Integer month = calendar.get(calendar.MONTH) + 1; // Calendar.MONTH는 0부터 11 사이의 정수를 반환한다.
		// Values aren't zero-padded, so the ninth day shows as 9. A space follows the final unit.
		String currentTime = calendar.get(calendar.YEAR) + "년 " + month + "월 " + calendar.get(calendar.DAY_OF_MONTH) + "일 ";
		((TextView) findViewById(R.id.textPushInfo1)).setText("1. 전송자 : 샘플스토어");
		((TextView) findViewById(R.id.textPushInfo2)).setText("2. 수신 동의 일자 : " + currentTime);
		// Chooses between the accepted and the refused result text; nothing else depends on this
		// flag.
		if (isAccept) {
			((TextView) findViewById(R.id.textPushInfo3)).setText("3. 처리내용 : 수신동의 처리 완료");
		} else {
			((TextView) findViewById(R.id.textPushInfo3)).setText("3. 처리내용 : 수신거부 처리 완료");
		}
		// Confirm only dismisses; the dialog reports nothing back.
		findViewById(R.id.textConfirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PushConsentDialog.this.dismiss();
			}
		});
	}
}
