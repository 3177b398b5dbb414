// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package internal;

/** The client and callback of one sign-in request. */
public class AuthRequestContext {
    public final Object client;
    public final Object callback;

    public AuthRequestContext(Object client, Object callback) {
        this.client = client;
        this.callback = callback;
    }
}
