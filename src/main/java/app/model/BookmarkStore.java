/*
 * Static helpers that search and edit bookmark lists in place, plus two static lists that are
 * process-wide. contains, indexOf and removeLast match on bookId and page only, while remove also
 * requires equal positionX and positionY. initSessions appends five empty EntryList objects on
 * each call, so repeated calls keep growing sessions.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class BookmarkStore implements Serializable {
	public static ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
	
	/**
	 * Stops at the first match; an empty list gives false.
	 */
	public static boolean contains(ArrayList<Bookmark> oldBookmarks, Bookmark part) {
		boolean isExists = false;
		for (int i=0; i<oldBookmarks.size(); i++) {
			if ((oldBookmarks.get(i)).bookId.equals(part.bookId) && (oldBookmarks.get(i)).page == part.page) {
				isExists = true;
				break;
			}
		}
		
		return isExists;
	}
	
	/**
	 * Drops every entry matching all four fields and keeps the rest in order; the caller's list
	 * object is cleared and refilled, not replaced.
	 */
	public static void remove(ArrayList<Bookmark> oldBookmarks, Bookmark part) {
		ArrayList<Bookmark> tempNewBookmarks = new ArrayList<Bookmark>();
		for (int i=0; i<oldBookmarks.size(); i++) {
			boolean isSameBook = (oldBookmarks.get(i)).bookId.equals(part.bookId);
			boolean isSamePage = (oldBookmarks.get(i)).page == part.page;
			boolean isSamePositionX = (oldBookmarks.get(i)).positionX == part.positionX;
			boolean isSamePositionY = (oldBookmarks.get(i)).positionY == part.positionY;
			if(!isSameBook || !isSamePage || !isSamePositionX || !isSamePositionY) {
				tempNewBookmarks.add(oldBookmarks.get(i));
			}
		}
		oldBookmarks.clear();
		for (int i=0; i<tempNewBookmarks.size(); i++) {
			oldBookmarks.add(tempNewBookmarks.get(i));
		}
	}
	
	/**
	 * Drops only the last entry matching bookId and page. Survivors are gathered back to front,
	 * then re-added in reverse to restore their order; for example [A1, B2, A1] with part A1
	 * becomes [A1, B2].
	 */
	public static void removeLast(ArrayList<Bookmark> oldBookmarks, Bookmark part) {
		ArrayList<Bookmark> tempNewBookmarks = new ArrayList<Bookmark>();
		boolean isAlreadyExists = false;
		for (int i=oldBookmarks.size()-1; i>=0; i--) {
			if (!isAlreadyExists && (oldBookmarks.get(i)).bookId.equals(part.bookId) && (oldBookmarks.get(i)).page == part.page) {
				isAlreadyExists = true;
			} else {
				tempNewBookmarks.add(oldBookmarks.get(i));
			}
		}
		oldBookmarks.clear();
		for (int i=tempNewBookmarks.size()-1; i>=0; i--) {
			oldBookmarks.add(tempNewBookmarks.get(i));
		}
	}
	
	/**
	 * Index of the first entry matching bookId and page, or -1 when none does.
	 */
	public static int indexOf(ArrayList<Bookmark> oldBookmarks, Bookmark part) {
		int targetIndex = -1;
		for (int i=0; i<oldBookmarks.size(); i++) {
			if ((oldBookmarks.get(i)).bookId.equals(part.bookId) && (oldBookmarks.get(i)).page == part.page) {
				targetIndex = i;
				break;
			}
		}
		
		return targetIndex;
	}
			
	public static Vector<EntryList> sessions = new Vector<EntryList>();
	
	/**
	 * Always returns true.
	 */
	public static boolean initSessions() {
		for (int i=0; i<5; i++) {
			EntryList list = new EntryList();
			list.count = 0;
			sessions.add(list);
		}
		
		return true;
	}
	
	/**
	 * bookId is null until set; page and positions default to 0.
	 */
	public static class Bookmark implements Serializable {
		public Long bookId;
		public int page;
		public int positionX;
		public int positionY;
		public boolean flagged;
		
		public Bookmark() {
			flagged = false;
		}
	}
}
