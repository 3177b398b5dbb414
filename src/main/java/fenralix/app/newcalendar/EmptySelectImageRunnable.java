/*
 * Runnable whose constructor ignores its LocalPhotoCopyTask owner and whose run does nothing.
 */
package fenralix.app.newcalendar;

public class EmptySelectImageRunnable implements Runnable
{
    public EmptySelectImageRunnable(CalendarSelectImageActivity.LocalPhotoCopyTask owner)
    {
    }

    @Override
    public void run()
    {
    }
}
