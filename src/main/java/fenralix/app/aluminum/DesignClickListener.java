/*
 * Handles a tap on a design item. It reads the design's list index from the view tag, which must
 * be an Integer, and opens the option screen with that design and the adapter activity's currently
 * selected category. It then finishes the design selection screen.
 */
package fenralix.app.aluminum;

import android.content.Intent;
import android.view.View;

public class DesignClickListener implements View.OnClickListener {

    public final AluminumFrameDesignSelectActivity.DesignAdapter owner;

    public DesignClickListener(AluminumFrameDesignSelectActivity.DesignAdapter designAdapter) {
        this.owner = designAdapter;
    }

    @Override
    public void onClick(View v) {
        int id = (int) v.getTag();
        Intent intent = new Intent(owner.activity, AluminumFrameOptionActivity.class);
        intent.putExtra("designInfo", owner.activity.designs.get(id));
        intent.putExtra("categoryInfo", owner.activity.categories.get(owner.activity.selectedCategory));
        owner.activity.startActivity(intent);
        owner.activity.finish();
    }
}
