package fenralix.app.photoprint;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import app.upload.AlertMessageDialog;
import app.upload.FaceAlertDialog;
import app.upload.PhotoPrintProgressDialog;

/**
 * Handles the end of PrintSettingActivity's progress dialog, testing the flags in the same order
 * as the option listeners. A close shows a notice first and turns off photoprint_face_check only
 * when that notice is dismissed. A warning confirmed for one photo marks it checked and moves on
 * through showNextPhotoDialog. Declining opens PrintOption1Activity on that photo and finishes
 * this screen.
 */
public class PrintSettingDismissListener implements DialogInterface.OnDismissListener {
    public final PrintSettingActivity activity;
    public PrintSettingDismissListener(PrintSettingActivity activity){
        this.activity = activity;
    }
    @Override
    public void onDismiss(final DialogInterface dialog) {
        PhotoPrintProgressDialog progressDialog = (PhotoPrintProgressDialog)dialog;
        if(progressDialog.closed){
            Dialog dialog1 = new AlertMessageDialog(activity, "알림", "메인 페이지에서 메뉴버튼을 누르신후\n설정/SNS메뉴에서 다시 켤수 있습니다.");
            dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog1) {
                    SharedPreferences settings = activity.getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("photoprint_face_check", false);
                    editor.commit();
                    // The preference is committed synchronously before the save confirmation
                    // starts.
                    activity.startSaveConfirm(activity.printInfo);
                }
            });
            dialog1.show();
        }
        else if(progressDialog.networkFailed){
            Toast.makeText(activity, "네트워크가 불안정합니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
        }
        else if(progressDialog.cancelled){
            // processedCount must index a real entry of printInfo.sizeEntries, since the warning
            // dialog and the intent below both use it.
            activity.pendingIndex = progressDialog.processedCount;
            // Result code 1 asks about that photo and 2 goes to the save confirmation; any other
            // code does nothing further.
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
                                // Only this entry is marked checked; choosing apply-all goes
                                // straight to the save confirmation instead.
                                activity.printInfo.sizeEntries.get(activity.pendingIndex).checked = true;
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        PrintSettingActivity.showNextPhotoDialog(activity);
                                    }
                                });
                            }
                        }
                        else{
                            // Sends the print info, the fromcart flag and pendingIndex as
                            // curIndex, the same extras the option 2 listener sends.
                            Intent intent = new Intent(activity, PrintOption1Activity.class);
                            intent.putExtra("PRINT_INFO", activity.printInfo);
                            intent.putExtra("fromcart", activity.fromCart);
                            intent.putExtra("curIndex", activity.pendingIndex);
                            activity.startActivity(intent);
                            activity.finish();
                            // Called after finish, overridePendingTransition(0, 0) removes the
                            // animation between the two screens.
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
