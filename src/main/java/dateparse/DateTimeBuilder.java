/*
 * A mutable subclass of DateTime that sets its inherited fields one at a time. A parser can fill
 * each part as it reads it and then use the object as a DateTime. The setters store values as
 * given, with no range checks.
 */
package dateparse;

import java.util.TimeZone;

import datetime.DateTime;

/** Collects the parts of a date as they are read. */
public class DateTimeBuilder extends DateTime {
    public void setYear(int year) { this.year = year; }
    public void setMonth(int month) { this.month = month; }
    public void setDay(int day) { this.day = day; }
    public void setHour(int hour) { this.hour = hour; }
    public void setMinute(int minute) { this.minute = minute; }
    public void setSecond(int second) { this.second = second; }
    public void setNanoSecond(int nanoSecond) { this.nanoSecond = nanoSecond; }
    public void setTimeZone(TimeZone timeZone) { this.timeZone = timeZone; }
}
