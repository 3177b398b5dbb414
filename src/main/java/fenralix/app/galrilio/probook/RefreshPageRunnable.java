/*
 * Refreshes the design-selection screen: it tells the design adapter its data changed, then calls
 * refreshCategories. Adapter notifications belong on the UI thread.
 */
package fenralix.app.galrilio.probook;

public class RefreshPageRunnable implements Runnable {

    public final GalriLioDesignSelectActivity.DesignLoadTask source;

    public RefreshPageRunnable(GalriLioDesignSelectActivity.DesignLoadTask source) {
        this.source = source;
    }

    @Override
    public void run() {
        source.activity.designAdapter.notifyDataSetChanged();
        source.activity.refreshCategories();
    }
}
