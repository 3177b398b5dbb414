// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package internal;

import java.util.List;

/** Listeners and pending entries gathered for one request. */
public final class EntryBatch {
    public final List<BatchEntry> listeners;
    public final List<BatchEntry> pending;

    public EntryBatch(List<BatchEntry> listeners, List<BatchEntry> pending) {
        this.listeners = listeners;
        this.pending = pending;
    }
}
