/*
 * Pairs an image request with the time its load started; both fields are final and are set only by
 * the constructor.
 */
package imaging;

import image.ImageRequest;

/** One load of an image request, made when the load starts (startTime in nanoseconds). */
public class LayoutLoader {

    public final ImageRequest request;
    public final long startTime;

    public LayoutLoader(ImageRequest request, long startTime) {
        this.request = request;
        this.startTime = startTime;
    }
}
