/*
 * Holds process-wide static state for the photo book screens: scanned photo file records, labelled
 * usage entries, a shared list of selected photo ids, and an eight-colour palette with matching
 * rgb() name strings. Lookups are linear scans over the Vectors. findEntryId also counts a hit on
 * the entry it finds. Every field is static and mutable, so any screen that clears or fills one
 * changes what every other screen sees.
 */
package fenralix.app.photobook;

import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Vector;

public class PhotoBookRegistry {
	public static class PhotoFileInfo {
		public long photoId;
		public long dateAdded;
		public String path;
		public String folderName;
		public String fileName;
		public String extension;
		public int groupIndex = -1;
		public long lastModified = 0;
		public int width = 0;
		public int height = 0;
		public String sourceUri;
		
		/**
		 * Splits on "/" and takes the last two segments: "/sdcard/DCIM/a.jpg" gives fileName
		 * "a.jpg", folderName "DCIM" and extension "jpg". A name without a dot keeps the whole
		 * name as its extension, since lastIndexOf returns -1. A path with no "/" returns false,
		 * but path is already assigned.
		 */
		public boolean parsePath(String imagePath) {
			try {
				path = imagePath;
				String [] parts = path.split("\\/");
				if (parts.length < 2) {
					return false;
				}
				fileName = parts[parts.length-1];
				folderName  = parts[parts.length-2];
				
				// get extension
				int dotIndex = fileName.lastIndexOf(".");
				extension = fileName.substring(dotIndex+1);
			} catch (Exception ex) {
				return false;
			}
			
			return true;
		}
		
		public void readImageSize() {
			try
			{
				BitmapFactory.Options op = new BitmapFactory.Options();
				// Only the image bounds are decoded, so no pixel memory is allocated; width and
				// height are then copied from the options whatever decodeFile returns.
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, op);
				 
				width = op.outWidth;
				height = op.outHeight;
			} catch (Exception ex) {
			}
		}
		
	}
	
	public static class UsageEntry {
		public String category;
		public String label;
		public int slot = -1;
		public int hits = 0;
		public long stamp;
	}
	public static Vector<UsageEntry> usageEntries = new Vector<UsageEntry>();

	public static Vector<PhotoFileInfo> photoFiles = new Vector<PhotoFileInfo>();
	/**
	 * Index-aligned with paletteNames: palette[i] is the colour written out as paletteNames[i].
	 */
	public static int [] palette =  {
		Color.rgb(255, 169, 181),
		Color.rgb(248, 218, 96),
		Color.rgb(153, 205, 130),
		Color.rgb(138, 209, 229),
		Color.rgb(138, 166, 229),
		Color.rgb(201, 175, 228),
		Color.rgb(255, 255, 255),
		Color.rgb(0, 0, 0)
	};
	
	/** The palette colours at alpha 1 (opaque), as border strokes use them; index-aligned with palette. */
	public static int [] paletteAlpha1 = palette;

	public static String [] paletteNames = {
		"rgb(255,169,181)",
		"rgb(248,218,96)",
		"rgb(153,205,130)",
		"rgb(138,209,229)",
		"rgb(138,166,229)",
		"rgb(201,175,228)",
		"rgb(255,255,255)",
		"rgb(0,0,0)"
	};
	public static ArrayList<Long> selectedIds = new ArrayList<Long>();

	/**
	 * Returns the slot of the first entry whose label matches, or -1 if none does. The found
	 * entry's hits counter is also incremented, so each lookup changes state.
	 */
	public static int findEntryId(String label) {
		int entryId = -1;
		int size = usageEntries.size();
		for (int i = 0; i < size; i++) {
			UsageEntry entry = usageEntries.elementAt(i);
			if (entry.label.equals(label)) {
				entryId = entry.slot;
				entry.hits++;
				break;
			}
		}
		return entryId;
	}
	
	/**
	 * Find a PhotoFileInfo by its photoId
	 * @return the matching PhotoFileInfo, or null if not found
	 */
	public static PhotoFileInfo findPhotoById(long photoId) {
		int size = photoFiles.size();
		for (int i = 0; i < size; i++) {
			PhotoFileInfo pfi = photoFiles.elementAt(i);
			if (pfi.photoId == photoId) {
				return pfi;
			}
		}
		return null;
	}
	
	/**
	 * Count how many photos are in a given group (slot)
	 */
	public static int countPhotosInSlot(int slot) {
		// groupIndex defaults to -1, so unassigned photos are counted only when slot is -1.
		int size = photoFiles.size();
		int count = 0;
		for (int i = 0; i < size; i++) {
			PhotoFileInfo pfi = photoFiles.elementAt(i);
			if (pfi.groupIndex == slot) {
				count++;
			}
		}
		return count;
	}
}
