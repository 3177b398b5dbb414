// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// why an ad did not load.
package j7;

public class LoadAdError {
    public final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Plain text here, where the library's toString gives JSON.
        return "LoadAdError: " + message;
    }
}
