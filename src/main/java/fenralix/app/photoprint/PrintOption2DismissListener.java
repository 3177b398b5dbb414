package fenralix.app.photoprint;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import app.upload.FaceAlertDialog;
import app.upload.PhotoPrintProgressDialog;

/**
 * Handles the end of PrintOption2Activity's progress dialog, testing the same flags in the same
 * order as the option 1 listener. Unlike that listener, closing turns photoprint_face_check off at
 * once, with no notice, before starting the save confirmation. Declining the photo warning hands
 * the print info to PrintOption1Activity instead of editing here.
 */
public class PrintOption2DismissListener implements DialogInterface.OnDismissListener{
    public final PrintOption2Activity activity;
    public PrintOption2DismissListener(PrintOption2Activity activity){
        this.activity = activity;
    }
    @Override
    public void onDismiss(final DialogInterface dialog) {
        PhotoPrintProgressDialog progressDialog = (PhotoPrintProgressDialog)dialog;
        if(progressDialog.closed){
            SharedPreferences settings = activity.getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("photoprint_face_check", false);
            editor.commit();

            activity.startSaveConfirm(activity.printInfo);
        }
        else if(progressDialog.networkFailed){
            Toast.makeText(activity, "네트워크가 불안정합니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
        }
        else if(progressDialog.cancelled){
            // processedCount must be a valid index into printInfo.sizeEntries, since it selects
            // the photo that is shown and later passed on.
            activity.pendingIndex = progressDialog.processedCount;

            // Result code 1 asks about that photo and 2 goes to the save confirmation; any other
            // code does nothing.
            if(progressDialog.resultCode == 1){
                Dialog faceDialog = new FaceAlertDialog(activity, activity.printInfo.sizeEntries.get(activity.pendingIndex));
                faceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog1) {
                        FaceAlertDialog facialDetectDialog = (FaceAlertDialog)dialog1;
                        if(facialDetectDialog.confirmed){
                            if(facialDetectDialog.applyAllChecked){
                                activity.startSaveConfirm(activity.printInfo);
                            }
                            else{
                                // Marking this one entry checked and showing the print dialog
                                // again applies only to this photo; applyAllChecked skips straight
                                // to saving.
                                activity.printInfo.sizeEntries.get(activity.pendingIndex).checked = true;
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        PrintOption2Activity.showPrintDialog(activity);
                                    }
                                });
                            }
                        }
                        else{
                            // Opens PrintOption1Activity on the photo at pendingIndex and passes
                            // the print info and the cart flag along; putExtra needs printInfo to
                            // be Serializable or Parcelable.
                            Intent intent = new Intent(activity, PrintOption1Activity.class);
                            intent.putExtra("PRINT_INFO", activity.printInfo);
                            intent.putExtra("fromcart", activity.fromCart);
                            intent.putExtra("curIndex", activity.pendingIndex);
                            activity.startActivity(intent);
                            activity.finish();
                            // Called after finish, overridePendingTransition(0, 0) switches off
                            // the transition animation between the two screens.
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                });
                faceDialog.show();
            }
            else if(progressDialog.resultCode == 2){
                activity.startSaveConfirm(activity.printInfo);
            }
        }
        else{
            activity.startSaveConfirm(activity.printInfo);
        }
    }
}
