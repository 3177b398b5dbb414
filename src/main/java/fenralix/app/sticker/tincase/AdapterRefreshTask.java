/*
 * Runnable that re-runs the design filter on its owner's activity, gives the adapter that
 * activity's filteredDesigns list, and redraws it.
 */
package fenralix.app.sticker.tincase;

public class AdapterRefreshTask implements Runnable
{
    public final StickerTincaseDesignSelectActivity.DataLoadTask owner;

    public AdapterRefreshTask(StickerTincaseDesignSelectActivity.DataLoadTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        StickerTincaseDesignSelectActivity.refreshDesigns(this.owner.activity);
        this.owner.activity.adapter.designs = this.owner.activity.filteredDesigns;
        this.owner.activity.adapter.notifyDataSetChanged();
    }
}
