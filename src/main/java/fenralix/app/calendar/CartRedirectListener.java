/*
 * Sends the user to the cart when a CartMoveConfirmDialog is dismissed with confirmation, acting
 * on the activity of the SaveCalendarTask it was built with; that screen is finished without a
 * transition animation, and a dismissal without confirmation does nothing.
 */
package fenralix.app.calendar;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.CartMoveConfirmDialog;

import fenralix.app.CartActivity;

public class CartRedirectListener implements DialogInterface.OnDismissListener{
  public final CalendarCurlActivity.SaveCalendarTask owner;
  
  public CartRedirectListener(CalendarCurlActivity.SaveCalendarTask task){
    owner = task;
  }
  
  public void onDismiss(DialogInterface dialog){
    if(((CartMoveConfirmDialog)dialog).confirmed){
      Intent localIntent = new Intent(owner.activity, CartActivity.class);
      owner.activity.startActivity(localIntent);
      owner.activity.finish();
      owner.activity.overridePendingTransition(0, 0);
    }
  }
}
