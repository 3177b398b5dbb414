// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// the flag store, reached as FlagStore.INSTANCE.reader.read(flag): every flag reads false here.
package q7;

public class FlagStore {
    public static final Store INSTANCE = new Store();

    public static class Store {
        public final Reader reader = new Reader();
    }

    public static class Reader {
        /**
         * The flag argument is never read.
         */
        public Object read(Object flag) {
            return Boolean.FALSE;
        }
    }
}
