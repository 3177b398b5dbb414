package bundle;

public class BundleUtils {
}
