/*
 * Asks the user to confirm the message passed to the constructor and reports the answer through
 * confirmed, which the caller reads after dismissal.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

public class SaveConfirmDialog extends Dialog {

    /**
     * True only after the confirm button; the cancel button and any other way of closing leave it
     * false.
     */
    public boolean confirmed = false;
    public String message;
    /**
     * The message is shown by onCreate only, so changing the field after the first show does not
     * update the text.
     */
    public SaveConfirmDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_save_confirm);

        ((TextView) findViewById(R.id.txtContent)).setText(message);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses without touching confirmed, so it stays false.
                dismiss();
            }
        });

    }
}
