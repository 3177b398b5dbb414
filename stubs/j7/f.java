// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// an ad request and its builder (a_2).
package j7;

public class f {
    public f(a_2 builder) {
    }

    public static class a_2 {
    }
}
