/*
 * Handles a tap on a design item. The design, the current category's theme and the selected
 * product option go to the option screen, which then replaces the selection screen.
 */
package fenralix.app.velrovia;

import android.content.Intent;
import android.view.View;

public class DesignOpenListener implements View.OnClickListener{
    public final VelroViaDesignSelectActivity.DesignAdapter owner;

    public DesignOpenListener(VelroViaDesignSelectActivity.DesignAdapter owner){
        this.owner = owner;
    }

    @Override
    public void onClick(View v){
        // The item view's tag must be an Integer index into designs, or this cast fails.
        int index = (int)v.getTag();
        Intent intent = new Intent(owner.activity, VelroViaOptionActivity.class);
        intent.putExtra("designInfo",owner.activity.designs.get(index));
        intent.putExtra("categoryInfo",owner.activity.themes.get(owner.activity.categoryIndex));
        intent.putExtra("productOption",owner.activity.selectedCategory);
        owner.activity.startActivity(intent);
        owner.activity.finish();
    }
}
