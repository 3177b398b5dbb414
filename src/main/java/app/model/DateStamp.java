/*
 * Serializable year and month, plus a start and end year.
 */
package app.model;

import java.io.Serializable;

public class DateStamp implements Serializable {
	public int year = 2015;
	public int month = 11;
	public int startYear = 2016;
	public int endYear = 2016;
}
