package imageloader;

public class DisplayOptions {
}
