package picasso;

import image.ImageRequest;
import imageloader.ImageLoader;

/** One image request of a Picasso instance (see image.ImageRequest). */
public class RequestCreator extends ImageRequest {
    public RequestCreator(ImageLoader loader, String uri) {
        super(loader, uri);
    }
}
