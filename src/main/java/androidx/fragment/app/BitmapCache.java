package androidx.fragment.app;

public class BitmapCache {
}
