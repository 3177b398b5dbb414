package app.login;

import android.app.Activity;
import android.view.View;

import fenralix.app.apple.AppleLoginActivity;

public final class CancelClickListener implements View.OnClickListener
{
	// 필드
	public final AppleLoginActivity activity;
	
	// 생성자
	public CancelClickListener(AppleLoginActivity activity) { this.activity = activity; }
	
	// 메서드
	@Override public final void onClick(View v)
	{
		// Result code 0 is Activity.RESULT_CANCELED, so the caller sees the Apple login as
		// cancelled.
		Activity act = this.activity;
		act.setResult(0);
		// Call finish only after setResult, so the result code goes back with the finished
		// activity.
		act.finish();
	}
}
