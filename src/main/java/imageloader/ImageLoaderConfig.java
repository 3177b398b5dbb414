package imageloader;

public class ImageLoaderConfig {
}
