// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// an ad request and its builder (Builder).
package j7;

public class AdRequest {
    /**
     * Ignores the builder; the library's request keeps its settings.
     */
    public AdRequest(Builder builder) {
    }

    public static class Builder {
    }
}
