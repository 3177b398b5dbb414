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
		// The caller sees the Apple login as
		// cancelled.
		Activity act = this.activity;
		act.setResult(Activity.RESULT_CANCELED);
		// Call finish only after setResult, so the result code goes back with the finished
		// activity.
		act.finish();
	}
}
