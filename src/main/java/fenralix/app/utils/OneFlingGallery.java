package fenralix.app.utils;

public class OneFlingGallery {
}
