/*
 * Reacts to the closing of a cart-saved dialog by reading its result and choosing the next screen.
 * A result of 0 opens the cart, 2 opens the photo-frame main screen, and 1 clears the cart id and
 * opens the main screen for a photo change, waiting for its result under request code 12. Any
 * other result does nothing.
 */
package fenralix.app.photoframe;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.CartSavedDialog;

import fenralix.app.CartActivity;

public class PhotoFrameDismissListener implements DialogInterface.OnDismissListener {
	public final PhotoFrameSelectActivity.SaveCartTask selectHolder;
	public PhotoFrameDismissListener(PhotoFrameSelectActivity.SaveCartTask selectHolder)
	{
		super();
		this.selectHolder = selectHolder;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {

		CartSavedDialog cartDlg = (CartSavedDialog)dialog;

		Intent intent = null;
		if( cartDlg.result == 0 ){
			intent = new Intent( this.selectHolder.activity, CartActivity.class );			 
		}
		else if( cartDlg.result == 1 ){
			// Only this branch keeps the current activity open, because it must receive the result
			// of request 12.
			selectHolder.activity.cartId = 0;
			intent = new Intent( this.selectHolder.activity, PhotoFrameMainActivity.class );
			intent.putExtra("ChangePhoto", true);
			selectHolder.activity.startActivityForResult(intent, 12 );
			return;
		}
		else if( cartDlg.result == 2 )
		{
			intent = new Intent( selectHolder.activity, PhotoFrameMainActivity.class );
		}
		else
		{
			return;
		}
		
		// Results 0 and 2 reach here: the new screen starts, this one finishes, and passing 0, 0
		// turns off the transition animation.
		selectHolder.activity.startActivity(intent );
		selectHolder.activity.finish();
		selectHolder.activity.overridePendingTransition(0, 0);		
	}	
}
