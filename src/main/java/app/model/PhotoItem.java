/*
 * Describes one photo picked for printing: its path and identity, its selection and crop state,
 * its face and layout bounds, and many print settings that the screens read and write.
 * getExtension and getDateTaken derive their values from path on each call. The bitmap, EXIF and
 * decode-option fields are transient, so they are dropped when the object is serialized.
 */
package app.model;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class PhotoItem implements Serializable
{
	/**
	 * selected and checked start as false, and bounds starts as an empty list.
	 */
	public PhotoItem()
	{
		this.selected = false;
		this.bounds = new ArrayList<Bounds>();
		this.checked = false;
	}

	public int index;
	public int groupId; 
	public long id;
	public String fileName;
	
	/**
	 * Takes the text after the last dot only when that dot comes after the first character:
	 * "a.jpg" gives "jpg", while ".jpg" and "photo" both give "".
	 */
	public String getExtension() 
	{
		String ext = "";
		int dotPos = path.lastIndexOf('.');
		if (dotPos > 0)
			ext = path.substring(dotPos+1);
		return ext;
	}

	
	public boolean selected;
	public String path;
	public String title;
	public long modifiedTime = 0;
    public int sizeX = 1;
    public int sizeY = 1;
    public int dpi = 1;
    public int rotation = 1;
    public int quality = 1;
    public int orientation = 0;
	public String cacheKey;
	
	public int thumbSize;

	public float minScale = 3.5f;
	public float maxScale = 5.0f;

	public boolean checked;
	
	public float cropLeft = -1;
	public float cropTop = -1;
	public float cropRight = -1;
	public float cropBottom = -1;

	public ArrayList<Bounds> bounds;


    /**
     * Opens the EXIF data from path on every call. An EXIF value "YYYY:MM:DD hh:mm:ss" becomes
     * "YYYY.MM.DD " with a trailing space. An unreadable file or a missing tag gives "".
     */
    public String getDateTaken() {
    	ExifInterface exif = null;
    	try {
    		exif = new ExifInterface(path);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	String dateTime = exif != null ? exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL): "";
    	if (dateTime == null || (dateTime == "" && dateTime != null)) {
    		dateTime = "";
    	}
    	if (dateTime.length() > 10)
    		dateTime = dateTime.substring(0, 10);
    	dateTime = dateTime.replace(":", ".");
    	if (dateTime.length() > 0)
    		dateTime += " ";
    	return dateTime;
    }

	// ---- print settings and checks the print screens keep on each photo ----
	public int width, height, photoWidth, photoHeight, imageHeight;
	public long fileSize;
	public String imagePath = "", directory = "", copyrightText = "", dateText = "";
	public String dateTaken = "", exifDate = "", takenDate = "", takenDateText = "";
	public transient android.graphics.Bitmap bitmap;
	public transient ExifInterface exif;
	public transient android.graphics.BitmapFactory.Options imageInfo, metadata;
	public int count = 1, copies = 1, quantity = 1;
	public int sizeCode, sizeType, printSize, photoSize, pageSizeIndex, paperType, printType, cutType;
	public float pageSize, aspectRatio, aspectX, aspectY, printWidth, printHeight, cutWidth, cutHeight;
	public float areaLeft, areaTop, areaRight, areaBottom;
	public int border, borderOption, compenType, dateMode, dateOption, dateprint, fitting, gloss, retouch;
	public int showBorder, showCopyright, status, selectCount;
	public int gridPosition = -1, listPosition = -1, sectionPosition = -1;
	public boolean accepted, edited, faceCheckSkipped, needsRedraw, scanned, visible = true;
	public Boolean fullFrame;
	public ArrayList<Bounds> faceBounds = new ArrayList<Bounds>();
	/**
	 * faces is the same list object as faceBounds, so both names see the same entries.
	 */
	public ArrayList<Bounds> faces = faceBounds;

	/** The date the photo was taken (EXIF), as getDateTaken reads it. */
	public String readDateTaken() {
		return getDateTaken();
	}
}
