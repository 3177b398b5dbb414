/*
 * Serializable list of entries, each holding image URLs, size, selection, group and text fields.
 * It offers a lookup by entry id and carries extra bookmark and login fields.
 */
package app.model;

import java.io.Serializable;
import java.util.Vector;

public class EntryList implements Serializable {
	public Vector<ListEntry> entries = new Vector<ListEntry>();
	public int count = 0;

	/**
	 * Linear scan in list order. It returns the first entry whose id matches, or null when none
	 * does, so a duplicate id hides the later entries.
	 */
	public ListEntry findEntry(long entryId) {
		final int n = entries.size();
		for (int i = 0; i < n; ++i) {
			ListEntry item = entries.elementAt(i);
			if (item.entryId == entryId) {
				return item;
			}
		}
		return null;
	}

	public static class ListEntry implements Serializable {
		public String thumbUrl;
		public String imageUrl;
		public int width;
		public int height;
		public int selectedCount = 0;
		public int groupIndex = -1;
		public String title;
		public int sortIndex;
		public long entryId = 0;
		public String label = "";
		public String description = "";
		public String tag = "";
		public String extra = "";
		public String path = "";
		public String url;

	}

    // ---- further fields the screens read and write ----
    public java.util.ArrayList<Object> bookmarks = new java.util.ArrayList<Object>();
    public int loginState;
}
