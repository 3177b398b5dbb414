package imagetarget;

public class ImageViewTarget {
}
