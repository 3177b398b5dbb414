/*
 * Serializable holder for a single name string, with an empty constructor.
 */
package app.calendar.ui;

import java.io.Serializable;

public class CalendarTitle implements Serializable
{
	public CalendarTitle()
	{
	}

	public String name;
}
