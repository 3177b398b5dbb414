// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// why an ad could not be shown.
package ads;

public class AdFailure {
    public final String message;

    public AdFailure(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
