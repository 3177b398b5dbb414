/*
 * Serializable reading position for one book with a list of rectangular regions; pageScale and
 * pageCount start at 1, and currentPage and lastOpened keep Java's default of 0.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ReadingState implements Serializable {
	public int scrollMode;
	public String bookId;
	public int currentPage;
	public int pageScale;
	public int pageCount;
	public long lastOpened;
	public int errorCount;
	
	public static class Region implements Serializable {
		private static final long serialVersionUID = 1L;
		public int left;
		public int top;
		public int right;
		public int bottom;
		public Region() {
		}
	}
	
	public ArrayList<Region> regions;
	
	public ReadingState() {
		scrollMode = 0;
		bookId = "";
		pageScale = 1;
		pageCount = 1;
		errorCount = 0;
		regions = new ArrayList<Region>();
	}
}
