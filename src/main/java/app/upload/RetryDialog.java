/*
 * Alert dialog that shows a message and two buttons. Confirm gets an ActionClickListener with
 * action 0, and try-again gets a RetryClickListener that uses callback to start a retry. Callback
 * declares no methods, so the retry listener casts it to a concrete type.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import fenralix.app.R;

public class RetryDialog extends Dialog {
	public String message;
	public Button retryButton;
	public Button confirmButton;
	/**
	 * May be null, in which case the retry button only dismisses.
	 */
	public Callback callback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_alert_2);

		retryButton = findViewById(R.id.btnTryAgain);
		confirmButton = findViewById(R.id.btnConfirm);
		TextView txtContent = findViewById(R.id.txtContent);
		txtContent.setText(message);

		confirmButton.setOnClickListener(new ActionClickListener(this, 0));
		retryButton.setOnClickListener(new RetryClickListener(this));
	}

    public interface Callback {

    }

	public RetryDialog(Context context, String message, RetryDialog.Callback callback) {
		super(context);
		this.message = "";
		this.message = message;
		this.callback = callback;
	}
}
