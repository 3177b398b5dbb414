/*
 * Runs after the design list has loaded. It refreshes the activity's views, points the adapter at
 * the activity's filteredDesigns list, and then notifies the adapter so the grid rebinds from that
 * list.
 */
package fenralix.app.magnet;

public class DesignSelectRefreshTask implements Runnable {
    public final MagnetDesignSelectActivity.LoadDataTask loadDataTask;

    public DesignSelectRefreshTask(MagnetDesignSelectActivity.LoadDataTask loadDataTask) {
        this.loadDataTask = loadDataTask;
    }

    @Override
    public void run() {
        MagnetDesignSelectActivity.refreshViews(loadDataTask.activity);

        loadDataTask.activity.adapter.items = loadDataTask.activity.filteredDesigns;

        loadDataTask.activity.adapter.notifyDataSetChanged();
    }
}
