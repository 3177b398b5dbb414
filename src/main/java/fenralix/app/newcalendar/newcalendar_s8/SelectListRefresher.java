/*
 * Runnable that, when run, tells the design selection activity's theme adapter that its data
 * changed and then has the activity show its categories. It reaches the activity through a theme
 * load task's outer field.
 */
package fenralix.app.newcalendar.newcalendar_s8;

public class SelectListRefresher implements Runnable {
    public final CalendarS8_DesignSelectActivity.ThemeLoadTask selectActivity;

    public SelectListRefresher(CalendarS8_DesignSelectActivity.ThemeLoadTask themeLoadTask) {
        this.selectActivity = themeLoadTask;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.selectActivity.outer.themeAdapter.notifyDataSetChanged();
        this.selectActivity.outer.showCategories();
    }
}
