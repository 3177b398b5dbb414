package image;

public interface ImageTransformation {
}
