package yd;

/** Load statistics of a loader instance; it only keeps its cache. */
public class Stats {
    public final LruCache cache;

    public Stats(LruCache cache) {
        this.cache = cache;
    }
}
