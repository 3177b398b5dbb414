package fenralix.app.newcalendar.newcalendar_s8;

/**
 * Does nothing when run; the task argument is accepted and ignored.
 */
public class EmptyRunnable implements Runnable {
    public EmptyRunnable(CalendarS8_SelectImageActivity.PhotoCopyTask photoCopyTask) {
    }

    @Override // java.lang.Runnable
    public void run() {
    }
}
