package imageloader;

public class ImageLoader {
}
