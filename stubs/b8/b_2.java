// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// the load callback of a full-screen ad: m = failed to load, r = loaded.
package b8;

public abstract class b_2 {
    public abstract void m(j7.l_2 error);

    public abstract void r(Object ad);
}
