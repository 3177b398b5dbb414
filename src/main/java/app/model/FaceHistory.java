/*
 * Adds right and bottom edges, both starting at 0, to the fields inherited from PageSpec.
 */
package app.model;

/**
 * Faces found on a photo (items, in image pixels, with the image's width and height) and the crop
 * rectangle (left, top, right, bottom) that the face auto-edit chose for them.
 */
public class FaceHistory extends PageSpec {
	public float right = 0.0f;
	public float bottom = 0.0f;
}
