// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// the flag store, reached as r.d.c.a(flag): every flag reads false here.
package q7;

public class r {
    public static final Store d = new Store();

    public static class Store {
        public final Reader c = new Reader();
    }

    public static class Reader {
        public Object a(Object flag) {
            return Boolean.FALSE;
        }
    }
}
