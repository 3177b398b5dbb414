package fenralix.app.photoprint;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import app.upload.AlertMessageDialog;
import app.upload.FaceAlertDialog;
import app.upload.PhotoPrintProgressDialog;

/**
 * Picks what follows PrintOption1Activity's progress dialog by testing its outcome flags in order:
 * closed, networkFailed, cancelled, then none. When closed is set, it shows a notice, and
 * dismissing that notice turns off the photoprint_face_check preference and starts the save
 * confirmation. A network failure shows only a toast. A cancel with result code 1 asks about the
 * photo the check stopped on, and with no flag set it goes straight to the save confirmation.
 */
public class PrintOption1DismissListener implements DialogInterface.OnDismissListener{
    public final PrintOption1Activity activity;
    public PrintOption1DismissListener(PrintOption1Activity activity){
        this.activity = activity;
    }
    @Override
    public void onDismiss(final DialogInterface dialog) {
        PhotoPrintProgressDialog progressDialog = (PhotoPrintProgressDialog)dialog;
        if(progressDialog.closed){
            Dialog dialog1 = new AlertMessageDialog(activity, "알림", "메인 페이지에서 메뉴버튼을 누르신후 설정/SNS메뉴에서 다시 켤수 있습니다.");
            dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog1) {
                    SharedPreferences settings = activity.getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("photoprint_face_check", false);
                    // commit writes synchronously, so the preference is stored before the save
                    // confirmation starts.
                    editor.commit();

                    activity.startSaveConfirm(activity.printInfo);
                }
            });
            dialog1.show();
        }
        else if(progressDialog.networkFailed){
            Toast.makeText(activity, "네트워크가 불안정합니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
        }
        else if(progressDialog.cancelled){
            // processedCount is used as the index of the photo the check stopped on, so it must be
            // a valid index into printInfo.sizeEntries.
            activity.pendingIndex = progressDialog.processedCount;

            // Result code 1 opens FaceAlertDialog for that photo and 2 goes to the save
            // confirmation; any other code does nothing further.
            if(progressDialog.resultCode == 1){
                Dialog faceDialog = new FaceAlertDialog(activity, activity.printInfo.sizeEntries.get(activity.pendingIndex));
                faceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog1) {
                        FaceAlertDialog facialDetectDialog = (FaceAlertDialog)dialog1;
                        if(facialDetectDialog.confirmed){
                            // Confirming for all photos goes to the save confirmation. Confirming
                            // for only this one marks its entry checked and calls showPrintDialog
                            // again on the UI thread.
                            if(facialDetectDialog.applyAllChecked){
                                activity.startSaveConfirm(activity.printInfo);
                            }
                            else{
                                activity.printInfo.sizeEntries.get(activity.pendingIndex).checked = true;
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        PrintOption1Activity.showPrintDialog(activity);
                                    }
                                });
                            }
                        }
                        else{
                            // Declining selects the photo in question for editing and resets
                            // pendingIndex to -1.
                            activity.currentIndex = activity.pendingIndex;
                            activity.currentPage = activity.printInfo.sizeEntries.get(activity.currentIndex);
                            activity.refreshViews();
                            activity.redrawHandler.sendEmptyMessage(0);
                            activity.pendingIndex = -1;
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
