package fenralix.app.photobook;

public class PhotoBookCurlActivity {
}
