/*
 * Shows a one-time help screen for the text-box input. The "don't show again" button stores
 * HELP_WRITETEXT2 as false in the "fenralix_photo" preferences and then closes; the close icon
 * only dismisses, leaving the flag unchanged.
 */
package help;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fenralix.app.R;

public class InputTextBoxGuideDialog extends Dialog {
    public Context context;

    public InputTextBoxGuideDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_input_text_box_guide);
        // The back key and outside touches cannot close this dialog, so it ends only through one
        // of its two buttons.
        setCancelable(false);
        findViewById(R.id.btnAgainShow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences mPref = InputTextBoxGuideDialog.this.context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean("HELP_WRITETEXT2", false);
                // commit() writes to disk synchronously, so the flag is saved before the dialog
                // goes away.
                editor.commit();
                InputTextBoxGuideDialog.this.dismiss();
            }
        });
        findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputTextBoxGuideDialog.this.dismiss();
            }
        });
    }
}
