/*
 * Shows a borderless dialog with the constructor's message. Cancel goes to GenericClickListener
 * and Retry goes to RetryUploadConfirmListener.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

public class RetryUploadDialog extends Dialog
{
	public String	message;
	public boolean	confirmed = false;

	public RetryUploadDialog(Context context, String message)
	{
		super(context);

		this.message = message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 다이얼로그 타이틀이 표시되지 않도록 한다
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 다이얼로그에 레이아웃을 적용한다
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.dialog_retry_upload);

		findViewById(R.id.btnCancel).setOnClickListener(new GenericClickListener(this, 0));
		// Both listeners receive this dialog, so they can reach its confirmed field.
		findViewById(R.id.btnRetry).setOnClickListener(new RetryUploadConfirmListener(this));

		((TextView)findViewById(R.id.tvMessage)).setText(message);
	}
}
