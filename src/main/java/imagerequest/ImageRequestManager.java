package imagerequest;

public class ImageRequestManager {
}
