// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// initialization finishes at once and reports that no ad network is ready.
package adsinit;

public class AdInitStatus {
    @Override
    public String toString() {
        return "no ad networks";
    }
}
