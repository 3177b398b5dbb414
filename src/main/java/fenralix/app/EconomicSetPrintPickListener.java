/*
 * Touch listener for the economic set screen. On each finger-down it shows a list dialog of the
 * screen's calLabels, and picking an entry stores the matching uid as selCalUid and shows the
 * label in the touched view.
 */
package fenralix.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class EconomicSetPrintPickListener implements View.OnTouchListener {
    public final EconomicSetActivity owner;
    public EconomicSetPrintPickListener(EconomicSetActivity context) {
        this.owner = context;
    }
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner);
            builder.setTitle("\ub2ec\ub825 \uc54c\ub730\uc0c1\ud488\uad8c \uc120\ud0dd");
            builder.setItems(owner.calLabels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Labels and uids are paired by index: picking entry 0 stores calUids[0] and
                    // shows calLabels[0]. The touched view must be a TextView for the cast below.
                    owner.selCalUid = owner.calUids[which];
                    ((TextView) v).setText(owner.calLabels[which]);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // Returning false leaves the touch unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
