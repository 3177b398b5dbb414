/*
 * Handles the confirm tap on the photo reorder screen by returning the reordered calendar to the
 * caller. The click checks the locked pages of activity.calendar.pages against activity.photos
 * index by index. If any locked page now holds a different photo, a ConfirmDialog warning that
 * zoom and position settings are reset must be accepted first. Both paths replace calendar.pages
 * with activity.photos, put the calendar in the result under "REORDER_PHOTOBOOK" with RESULT_OK
 * and finish the activity.
 */
package fenralix.app.calendar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.model.PlacedImage;

import app.upload.ConfirmDialog;

public class CalendarPhotoReorderClickListener implements View.OnClickListener{
	public final CalendarPhotoManageActivity activity;
	
	public CalendarPhotoReorderClickListener(CalendarPhotoManageActivity activityIn) {
		this.activity = activityIn;
	}
	
	@Override
	public void onClick(View v) {
		activity.dragGrid.clearFocus();
	    activity.dragGrid.clearAnimation();
	
        // Has any locked photo been moved away from its original position?
        boolean lockedOrderChanged = false;
        // Only locked pages are compared, by timestamp at the same index: a locked page at index 2
        // with timestamp 100 while photos.get(2) has timestamp 200 sets the flag, while unlocked
        // pages may move freely.
        for (int i = 0; i < activity.calendar.pages.size(); i ++) {
            PlacedImage photo = activity.calendar.pages.get(i);
            if (photo.locked) {
                PlacedImage origPhoto = activity.photos.get(i);
                if (!Long.valueOf(photo.timestamp).equals(origPhoto.timestamp)) {
                    lockedOrderChanged = true;
                    break;
                }
            }
        }
      if (lockedOrderChanged) {
           ConfirmDialog confirmDialog = new ConfirmDialog(activity, "순서가 변경된 사진들에 관해서  진행한\n 사진 확대/축소,위치변경에 관한\n 설정내용이 초기화 됩니다.\n\n해당 페이지에서 사진출력 위치를\n 재 확인해 주시기 바랍니다.");
           confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
               @Override
               public void onDismiss(DialogInterface dialog) {
                   ConfirmDialog confirm = (ConfirmDialog)dialog;
                   // Dismissing the dialog without confirming leaves the activity open and
                   // unchanged.
                   if (confirm.confirmed) {
                       // When the two lists differ in size nothing is returned and the activity
                       // stays open; the unconfirmed-lock path below applies the same check.
                       if(activity.calendar.pages.size() == activity.photos.size()){
       					activity.calendar.pages = activity.photos;
       					Intent rvaData = new Intent();
       					Bundle b = new Bundle();
       					b.putSerializable("REORDER_PHOTOBOOK", activity.calendar);
       					rvaData.putExtras(b);
       					activity.setResult(CalendarPhotoManageActivity.RESULT_OK, rvaData);
       					activity.finish();
       					}
                   }
               }
           });
           confirmDialog.show();
      }
      else {
              if(activity.calendar.pages.size() == activity.photos.size()){
              activity.calendar.pages = activity.photos;
              Intent rvaData = new Intent();
              Bundle b = new Bundle();
              b.putSerializable("REORDER_PHOTOBOOK", activity.calendar);
              rvaData.putExtras(b);
              activity.setResult(CalendarPhotoManageActivity.RESULT_OK, rvaData);
              activity.finish();
              }
      	}
	}
	
	

}
