package imagecache;

public class FileNameGenerator {
}
