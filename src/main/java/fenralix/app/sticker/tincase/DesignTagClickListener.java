/*
 * Category tag handler: stores the tapped view's String tag as the selected category, re-runs the
 * filter, then points the adapter at the resulting filteredDesigns before redrawing.
 */
package fenralix.app.sticker.tincase;

import android.view.View;

public class DesignTagClickListener implements View.OnClickListener {
    public final StickerTincaseDesignSelectActivity activity;

    public DesignTagClickListener(StickerTincaseDesignSelectActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        this.activity.selectedCategory = (String) v.getTag();
        StickerTincaseDesignSelectActivity.refreshDesigns(this.activity);
        this.activity.adapter.designs = this.activity.filteredDesigns;
        this.activity.adapter.notifyDataSetChanged();
    }
}
