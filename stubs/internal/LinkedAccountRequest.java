// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package internal;

/** A request to unlink a provider from an account. */
public class LinkedAccountRequest {
    public final String providerId;
    public final Object client;
    public final Object callback;

    public LinkedAccountRequest(String providerId, Object client, Object callback) {
        this.providerId = providerId;
        this.client = client;
        this.callback = callback;
    }
}
