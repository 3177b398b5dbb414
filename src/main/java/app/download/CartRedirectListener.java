/*
 * Sends the user to the cart when a dialog closes: on dismiss it starts CartActivity from the held
 * activity, finishes that activity and turns off the screen transition.
 */
package app.download;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.metalframe.MetalFramePhotoSettingActivity;

// 다이얼로그가 닫혔을 때 장바구니 화면으로 리다이렉트
public class CartRedirectListener implements DialogInterface.OnDismissListener
{
	// 필드
	public final MetalFramePhotoSettingActivity activity;
	
	// 생성자
	public CartRedirectListener(MetalFramePhotoSettingActivity activity)
	{
		this.activity = activity;
	}

	// 메서드
	@Override
	public void onDismiss(DialogInterface dialogInterface) 
	{
		Intent intent = new Intent(this.activity, CartActivity.class);
		this.activity.startActivity(intent);
		this.activity.finish();
		// Passing zero for both animation resources means no transition animation runs.
		this.activity.overridePendingTransition(0, 0);
	}

}
