// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package internal;

/** One entry of a batch. */
public class BatchEntry {
    public final Object value;

    public BatchEntry(Object value) {
        this.value = value;
    }
}
