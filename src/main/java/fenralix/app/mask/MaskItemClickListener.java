/*
 * Records the tapped layout cell in MaskSelectDialog. The view's tag is its position in the
 * dialog's items, and that item's xmlName becomes selectedFile before the dialog closes as
 * confirmed.
 */
package fenralix.app.mask;

import android.view.View;

public class MaskItemClickListener implements View.OnClickListener {
    public final MaskSelectDialog dialog;

    public MaskItemClickListener(MaskSelectDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        dialog.selectedFile = dialog.items.get(position).xmlName;
        dialog.confirmed = true;
        dialog.dismiss();
    }
}
