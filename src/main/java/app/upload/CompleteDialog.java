/*
 * A fixed notice that the finished product has been stored in the cart. It has a single OK button
 * that only dismisses it, so it reports nothing back to the caller and depends on no state passed
 * in.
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

/** Tells that the finished product has been stored in the cart. */
public class CompleteDialog extends Dialog {
    public CompleteDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_complete);
        ((TextView) findViewById(R.id.txtMsg)).setText("장바구니에 저장되었습니다.");
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the notice; nothing else happens.
                dismiss();
            }
        });
    }
}
