// Stand-in for kotlinx.coroutines internals named under renamed packages by PolaroidUtils.kt: only the members it calls.
package app.coroutines;

/** A cancellable piece of work; Key finds it in a context. */
public interface Job {
    boolean isActive();

    void cancel();

    final class Key {
        public static final Key INSTANCE = new Key();

        private Key() {
        }
    }
}
