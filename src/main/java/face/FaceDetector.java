package face;

public class FaceDetector {
}
