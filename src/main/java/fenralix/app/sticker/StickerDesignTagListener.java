/*
 * On a keyword tag tap, stores the tag as the selected category, refilters the designs and points
 * the grid adapter at the filtered list before refreshing it.
 */
package fenralix.app.sticker;

import android.view.View;

/**
 * 키워드 태그 클릭 리스너
 */
public class StickerDesignTagListener implements View.OnClickListener {
    public final StickerDesignSelectActivity owner;

    public StickerDesignTagListener(StickerDesignSelectActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The tapped view's tag must be a String, or this cast throws.
        owner.selectedCategory = (String) v.getTag();
        StickerDesignSelectActivity.updateDesignList(owner);
        // The adapter is given filteredItems after updateDesignList rebuilds it.
        owner.gridAdapter.items = owner.filteredItems;
        owner.gridAdapter.notifyDataSetChanged();
    }
}
