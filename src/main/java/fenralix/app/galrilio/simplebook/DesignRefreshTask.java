/*
 * Runs on a task's activity to refresh the design adapter's data and then redraw its categories.
 */
package fenralix.app.galrilio.simplebook;

public class DesignRefreshTask implements Runnable {
    public final GalriLioDesignSelectActivity.DesignLoadTask task;

    public DesignRefreshTask(GalriLioDesignSelectActivity.DesignLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.designAdapter.notifyDataSetChanged();
        task.activity.renderCategories();
    }
}
