/*
 * Touch listener for the economic set screen. On each finger-down it shows a list dialog of the
 * screen's printLabels, and picking an entry stores the matching uid as selPrintUid and shows the
 * label in the touched view.
 */
package fenralix.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class EconomicSetPhotoPickListener implements View.OnTouchListener {
    public final EconomicSetActivity owner;
    public EconomicSetPhotoPickListener(EconomicSetActivity context) {
        this.owner = context;
    }
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner);
            builder.setTitle("\uc0ac\uc9c4\uc778\ud654 \uc54c\ub730\uc0c1\ud488\uad8c \uc120\ud0dd");
            builder.setItems(owner.printLabels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Labels and uids are paired by index: picking entry 2 stores printUids[2] and
                    // shows printLabels[2]. The touched view must be a TextView for the cast
                    // below.
                    owner.selPrintUid = owner.printUids[which];
                    ((TextView) v).setText(owner.printLabels[which]);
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
