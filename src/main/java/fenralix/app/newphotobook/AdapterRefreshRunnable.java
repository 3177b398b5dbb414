/*
 * Runnable that, through the load task's activity, tells the design adapter its data changed and
 * then rebuilds the category list.
 */
package fenralix.app.newphotobook;

// 디자인 목록 어댑터 갱신 + 화면 갱신
public class AdapterRefreshRunnable implements Runnable {
    public final PhotoBookDesignSelectActivity.LoadDataTask task;

    public AdapterRefreshRunnable(PhotoBookDesignSelectActivity.LoadDataTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.activity.designAdapter.notifyDataSetChanged();
        this.task.activity.populateCategories();
    }
}
