/*
 * Holds date and time fields as plain public ints and turns them into a Calendar, in timeZone or
 * in the default zone when timeZone is null.
 */
package datetime;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** A date and time as read from an ISO-style string; a part the string left out stays at its default. */
public class DateTime {
    public int year;
    public int month = 1;
    public int day = 1;
    public int hour;
    public int minute;
    public int second;
    public int nanoSecond;
    public TimeZone timeZone;

    public Calendar toCalendar() {
        Calendar calendar = timeZone == null ? new GregorianCalendar() : new GregorianCalendar(timeZone);
        calendar.clear();
        // Calendar months count from 0, so month 1 becomes 0; the clear() before this leaves every
        // field not set here at zero.
        calendar.set(year, month - 1, day, hour, minute, second);
        // Only whole milliseconds survive: nanoSecond 123456789 gives 123.
        calendar.set(Calendar.MILLISECOND, nanoSecond / 1000000);
        return calendar;
    }
}
