/*
 * Holds one frame design's identifying strings together with the photos placed in it. Every string
 * starts as "", and serializing it needs each MediaItem in photoData to be serializable too.
 */
package app.photoframe;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.MediaItem;

/**
 * Common fields of a frame product's design: the layout file code, background name, title,
 * background image file name (description), the layout file path, and the saved state of the
 * photos placed in its frames (photoData).
 */
public class FrameProductInfo implements Serializable {
	public String code = "";
	public String name = "";
	public String title = "";
	public String description = "";
	public String file = "";
	public ArrayList<MediaItem> photoData = new ArrayList<MediaItem>();
}
