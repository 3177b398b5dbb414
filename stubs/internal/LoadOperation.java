// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package internal;

/** A load that runs in a session; errors go to the session listener. */
public class LoadOperation {
    public final Session session;

    public LoadOperation(Session session) {
        this.session = session;
    }

    public interface Listener {
        void reportError(ErrorDetails details);
    }

    public static class Session {
        public final Listener listener;

        public Session(Listener listener) {
            this.listener = listener;
        }
    }
}
