package androidx.fragment.app;

public class UrlBuilder {
}
