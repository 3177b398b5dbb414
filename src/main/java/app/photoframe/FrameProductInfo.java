package app.photoframe;

import java.io.Serializable;

/**
 * Common fields of a frame product's design: the layout file code, background name, title,
 * background image file name (description) and the layout file path.
 */
public class FrameProductInfo implements Serializable {
	public String code = "";
	public String name = "";
	public String title = "";
	public String description = "";
	public String file = "";
}
