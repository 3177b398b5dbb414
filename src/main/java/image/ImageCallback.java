/*
 * Passed to ImageRequest.into(view, callback). into(view) passes null instead.
 */
package image;

/** Told when an image request has put its image into the view, or has failed. */
public interface ImageCallback {
    void onSuccess();

    void onError(Exception e);
}
