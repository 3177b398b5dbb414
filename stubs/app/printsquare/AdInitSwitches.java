// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// two switches, a and b, read with get(); both are off here.
package app.printsquare;

public final class AdInitSwitches {
    public static final Switch a = new Switch();
    public static final Switch b = new Switch();

    private AdInitSwitches() {
    }

    public static class Switch {
        public Object get() {
            return Boolean.FALSE;
        }
    }
}
