package gif;

public class GifLoader {
}
