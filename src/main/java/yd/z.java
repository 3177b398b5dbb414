package yd;

/** Load statistics of a loader instance; it only keeps its cache. */
public class z {
    public final n_2 a;

    public z(n_2 cache) {
        this.a = cache;
    }
}
