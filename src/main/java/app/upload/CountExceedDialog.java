/*
 * Notice dialog on a transparent, untitled window that records in confirmed whether the user
 * pressed the confirm text (true) or the close image (false) before dismissing.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

public class CountExceedDialog extends Dialog {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_count_exceed);
		// Outside touches are ignored, so the dialog closes only through the two controls below or
		// the back key.
		setCanceledOnTouchOutside(false);

		findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmed = false;
				dismiss();
			}
		});

		findViewById(R.id.txtConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmed = true;
				dismiss();
			}
		});

		TextView txtMsg = findViewById(R.id.txtMsg);
		// Html.fromHtml renders the font tags and line breaks, so the middle line shows in red and
		// the rest in black.
		txtMsg.setText(Html.fromHtml(
				"<font color='#000000'>앱 주문당 선택가능한 상품수는 80개 입니다.<br>" +
				"</font><font color='#f43e3e'>(상품수량과 다름)<br>" +
				"</font><font color='#000000'>개수가 초과할 경우 주문을 나눠서 넣으신 후<br>" +
				"고객센터를 통해 묶음배송을 문의해주세요.</font>")
		);
	}

	public boolean confirmed;

	public CountExceedDialog(Context context) {
		super(context);
		// Starts false, so a back-key dismissal reads as not confirmed.
		confirmed = false;
	}
}
