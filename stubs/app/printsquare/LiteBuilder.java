// Stand-in for Google Mobile Ads SDK internals that this file set names under renamed packages: no registry serves
// them under these names; only the members the project calls, so the code compiles and runs without ads.
package app.printsquare;

/** Builds a message starting from its default instance. */
public class LiteBuilder {
    public final Object defaultInstance;

    public LiteBuilder(Object defaultInstance) {
        this.defaultInstance = defaultInstance;
    }
}
