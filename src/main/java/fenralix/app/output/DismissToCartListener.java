/*
 * Handles the dismissal of a two-button confirmation dialog opened from a save task: when the
 * dialog closes without being confirmed, the user is moved from the save task's activity to the
 * cart screen.
 */
package fenralix.app.output;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.ConfirmTwoLabelDialog;

public class DismissToCartListener  implements DialogInterface.OnDismissListener {
    public final OutputEditActivity.SaveTask host;

    public DismissToCartListener(OutputEditActivity.SaveTask host) {
        this.host = host;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        ConfirmTwoLabelDialog c = (ConfirmTwoLabelDialog) dialog;
        // Only a dismissal without confirmation navigates. Calling overridePendingTransition(0, 0)
        // after finish turns off both the enter and exit animations.
        if (!c.confirmed) {
            Intent intent = new Intent(host.activity, CartActivity.class);
            host.activity.startActivity(intent);
            host.activity.finish();
            host.activity.overridePendingTransition(0, 0);
        }
    }
}
