// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt; the code inlines its obfuscated internals):
// two switches, a and b, read with e(); both are off here.
package app.printsquare;

public final class in {
    public static final Switch a = new Switch();
    public static final Switch b = new Switch();

    private in() {
    }

    public static class Switch {
        public Object e() {
            return Boolean.FALSE;
        }
    }
}
