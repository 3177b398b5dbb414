/*
 * Runnable whose constructor ignores its AutoEditTask owner and whose run does nothing.
 */
package fenralix.app.newcalendar;

public class EmptyLandscapeRunnable implements Runnable
{
    public EmptyLandscapeRunnable(CalendarEditLandscapeActivity.AutoEditTask owner)
    {
    }

    @Override
    public void run()
    {
    }
}
