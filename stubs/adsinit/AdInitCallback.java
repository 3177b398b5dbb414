// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// told when initialization is done (a is the SDK's name for the call).
package adsinit;

public interface AdInitCallback {
    void onInitialized(AdInitStatus status);

    default void a(AdInitStatus status) {
        onInitialized(status);
    }
}
