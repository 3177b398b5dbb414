/*
 * Tells the adapter of the activity held by the theme-list load task that its data changed, so the
 * list redraws.
 */
package fenralix.app.dravelin;

public class DesignRefreshTask implements Runnable {
	public final DraveLinDesignSelectActivity.ThemeListLoadTask target;
	
	public DesignRefreshTask (DraveLinDesignSelectActivity.ThemeListLoadTask target) {
		this.target = target;
	}
	@Override
	public void run() {
		this.target.activity.adapter.notifyDataSetChanged();
	}

}
