// Stand-in for media/utility library internals named under renamed packages: only the members the project calls.
package app.printsquare;

public class IndexedFactory {
    public final int index;

    public IndexedFactory(int index) {
        this.index = index;
    }
}
