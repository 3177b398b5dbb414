package items;

public class ImageSize {
}
