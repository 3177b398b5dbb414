package image;

public class ImageRequest {
}
