package imagecache;

/** Names a cached image file after its URI (the URI's hash code, so any URI gives a plain name). */
public class FileNameGenerator {
    /**
     * hashCode can be negative, so a name can begin with a minus sign.
     */
    public String generate(String imageUri) {
        return String.valueOf(imageUri.hashCode());
    }
}
