package androidx.fragment.app;

public class ImageHelper {
}
