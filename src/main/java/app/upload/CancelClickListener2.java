package app.upload;

import android.view.View;

/** Closes the DesignChangeDialog2 when its close button is pressed. */
public class CancelClickListener2 implements View.OnClickListener {
    public final DesignChangeDialog2 dialog;

    public CancelClickListener2(DesignChangeDialog2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
