/*
 * Dismiss listener that, when the dialog closed with its confirmed flag set, writes the chosen
 * copy count into the size entry at index in the activity's print info and shows it with grouping
 * separators, such as 1,200.
 */
package app.printpreview;

import android.content.DialogInterface;
import android.widget.TextView;

import fenralix.app.photoprint.PrintSettingActivity;

import app.upload.OkCancelDialog;

/**
 * 확인 대화창이 확인으로 닫히면 선택한 수량을 적용한다.
 */
public class QuantityDismissListener implements DialogInterface.OnDismissListener {

    public final PrintSettingActivity activity;
    public final TextView textView;
    public final int value;
    public final int index;

    public QuantityDismissListener(PrintSettingActivity activity, int index, int value, TextView textView) {
        this.activity = activity;
        this.index = index;
        this.value = value;
        this.textView = textView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast requires the dismissed dialog to be an OkCancelDialog, or a ClassCastException
        // is thrown; a cancelled dialog leaves both values unchanged.
        if (((OkCancelDialog) dialog).confirmed) {
            activity.printInfo.sizeEntries.get(index).copies = value;
            textView.setText(String.format("%,d", value));
        }
    }
}
