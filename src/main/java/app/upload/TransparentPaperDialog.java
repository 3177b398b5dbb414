/*
 * Lets the user choose between two paper options, GP and SP. The borderIndex passed in decides
 * which option's border is drawn purple while the other is drawn grey. The close button and the
 * two option rows each get a listener object that holds this dialog.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fenralix.app.R;

public class TransparentPaperDialog extends Dialog {
    public int borderIndex;
    public boolean selected;

    public TransparentPaperDialog() {
        super(null);
        this.selected = false;
        this.borderIndex = 0;
    }

    /**
     * selIndex becomes borderIndex: 1 highlights SP, and any other value highlights GP.
     */
    public TransparentPaperDialog(Context context, int selIndex) {
        super(context);
        this.selected = false;
        this.borderIndex = 0;
        this.borderIndex = selIndex;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_transparent_photocard_paper);
        // A touch outside the dialog cancels it, just as the close button can.
        setCanceledOnTouchOutside(true);

        // The two borders always swap between purple and grey, so exactly one option appears
        // selected.
        if (this.borderIndex == 1) {
            findViewById(R.id.layoutBorderSP).setBackgroundResource(R.drawable.bg_radius_deep_purple);
            findViewById(R.id.layoutBorderGP).setBackgroundResource(R.drawable.bg_radius_deep_gray);
        } else {
            findViewById(R.id.layoutBorderGP).setBackgroundResource(R.drawable.bg_radius_deep_purple);
            findViewById(R.id.layoutBorderSP).setBackgroundResource(R.drawable.bg_radius_deep_gray);
        }

        // Each listener is given this dialog, so it can act on this dialog's state.
        findViewById(R.id.btnClose).setOnClickListener(new CancelClickListener(this));
        findViewById(R.id.layoutGP).setOnClickListener(new ConfirmClickListener(this));
        findViewById(R.id.layoutSP).setOnClickListener(new SpPaperClickListener(this));
    }
}
