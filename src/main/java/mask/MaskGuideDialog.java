/*
 * Guide dialog with no title bar or frame. Its OK and close buttons both dismiss it, but only OK
 * sets confirmed, so the flag afterwards shows which button was used.
 */
package mask;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fenralix.app.R;

public class MaskGuideDialog extends Dialog implements View.OnClickListener {
    /**
     * Stays false unless btnOk was tapped.
     */
    public boolean confirmed = false;

    public MaskGuideDialog() {
        super(null);
    }

    public MaskGuideDialog(Context context) {
        super(context);
    }

    @Override
    public void onClick(View view) {
        // btnOk sets the flag and falls through to the dismiss. btnClose only dismisses. Any other
        // id returns without dismissing.
        switch (view.getId()) {
            default:
                return;
            case R.id.btnOk:
                this.confirmed = true;
            case R.id.btnClose:
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_mask_guide);
        findViewById(R.id.btnClose).setOnClickListener(this);
        findViewById(R.id.btnOk).setOnClickListener(this);
    }
}
