/*
 * Runnable whose constructor ignores its LoadDesignTask owner and whose run does nothing.
 */
package fenralix.app.newcalendar;

public class EmptyCalendarSelectRunnable implements Runnable
{
    public EmptyCalendarSelectRunnable(CalendarEditActivity.LoadDesignTask owner)
    {
    }

    @Override
    public void run()
    {
    }
}
