/*
 * Shows a guide for transparent photo cards. Confirming writes a true flag to a private
 * preferences file and then closes the dialog; the close button only dismisses it, so the flag is
 * written only through confirm.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fenralix.app.R;

public class TransPhotoCardGuideDialog extends Dialog {
    /**
     * Set by the constructor and needed by the confirm handler to open the preferences file.
     */
    public Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_trans_photo_card_guide);

        findViewById(R.id.txtConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prefs = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("pref_key_trans_photo_card_guide",true);
                // commit writes the flag synchronously before dismiss runs. Its boolean success
                // result is not checked.
                editor.commit();
                dismiss();
            }
        });

        findViewById(R.id.txtClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
    public TransPhotoCardGuideDialog(Context context) {
        super(context);
        this.context = context;
    }
}
