/*
 * Serializable holder of layout strings; all except name start empty.
 */
package app.calendar.ui;

import java.io.Serializable;

public class LayoutEntry implements Serializable {

	public String name;
	public String type = "";
	public String thumb = "";
	public String size = "";
	public String calType = "";
}
