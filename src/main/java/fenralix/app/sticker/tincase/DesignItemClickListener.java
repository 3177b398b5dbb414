/*
 * Click handler for a design cell. It opens the option-select screen for the tapped design and
 * passes the full design, category and product lists under the extra keys that screen's onCreate
 * reads. It then closes the design list.
 */
package fenralix.app.sticker.tincase;

import android.content.Intent;
import android.view.View;

public class DesignItemClickListener implements View.OnClickListener {
    public final StickerTincaseDesignSelectActivity.DesignAdapter adapter;

    public DesignItemClickListener(StickerTincaseDesignSelectActivity.DesignAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v)
    {
        // The view's tag must be an Integer index into adapter.designs.
        int index = (Integer) v.getTag();
        Intent intent = new Intent(this.adapter.activity, StickerTincaseOptionSelectActivity.class);
        intent.putExtra("designInfo", this.adapter.designs.get(index));
        intent.putExtra("alldesignInfo", this.adapter.activity.designs);
        intent.putExtra("categorylist", this.adapter.activity.categories);
        intent.putExtra("optionlist", this.adapter.activity.productList);
        this.adapter.activity.startActivity(intent);
        this.adapter.activity.finish();
    }
}
