package picasso;

import image.ImageTransformation;

/** A change made to a loaded bitmap (see image.ImageTransformation). */
public interface Transformation extends ImageTransformation {
}
