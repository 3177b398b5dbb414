/*
 * Shows the cart help screen in an untitled dialog with a transparent background and two buttons.
 * OK stores HELP_CART = false in the "fenralix_photo" preferences and then dismisses. Close
 * dismisses without touching preferences, so only OK changes the stored flag.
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

public class HelpCartDialog extends Dialog {
    public Context context;

    public HelpCartDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before setContentView, the only point at which window features are still
        // accepted.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dlg_cart_help);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK writes HELP_CART = false to the "fenralix_photo" preferences. commit() writes
                // synchronously before the dialog closes. Close only dismisses and leaves the flag
                // unchanged.
                SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("HELP_CART",  false);
                editor.commit();

                dismiss();
            }
        });

        // Inside the anonymous listener, this would refer to the listener itself, so the dialog is
        // captured in a final local for the Close handler.
        final Dialog dialog = this;
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
}
