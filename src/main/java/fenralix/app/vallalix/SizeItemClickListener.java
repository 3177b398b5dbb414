/*
 * Starts VallaLixWriteActivity for the design in the clicked row, passing that design from the
 * adapter's activity as the "designInfo" extra.
 */
package fenralix.app.vallalix;

import android.content.Intent;
import android.view.View;

public class SizeItemClickListener implements View.OnClickListener {
    public final VallaLixSizeLayoutActivity.DesignAdapter owner;

    public SizeItemClickListener(VallaLixSizeLayoutActivity.DesignAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // The clicked view's tag must hold an Integer row position, which indexes
        // owner.activity.designs.
        int pos = (int)view.getTag();

        // No "call" extra is added, so VallaLixWriteActivity treats this as a new sticker.
        Intent intent = new Intent(owner.activity, VallaLixWriteActivity.class);

        intent.putExtra("designInfo", owner.activity.designs.get(pos));
        owner.activity.startActivity(intent);
    }
}
