/*
 * Runnable whose run does nothing; its constructor takes a photo copy task and keeps no reference
 * to it.
 */
package fenralix.app.newcalendar.newcalendar_s8;

public class EmptyRunnable implements Runnable {
    public EmptyRunnable(fenralix.app.newcalendar.CalendarSelectImageActivity.LocalPhotoCopyTask photoCopyTask) {
    }

    @Override // java.lang.Runnable
    public void run() {
    }
}
