package app.photoframe;

public class PhotoFrameOrder {
}
