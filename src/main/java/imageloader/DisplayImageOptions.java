package imageloader;

public class DisplayImageOptions {
}
