/*
 * Runnable that, when run, calls updateView on the option selection activity that the given load
 * task holds in its outer field, so the views are refreshed after that task's data arrives.
 */
package fenralix.app.newcalendar.newcalendar_s8;

public class OptionRefresher implements Runnable {
    public final CalendarS8_OptionSelectActivity.LoadDataTask optionActivity;

    public OptionRefresher(CalendarS8_OptionSelectActivity.LoadDataTask loadDataTask) {
        this.optionActivity = loadDataTask;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.optionActivity.outer.updateView();
    }
}
