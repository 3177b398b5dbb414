// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package internal;

import java.util.concurrent.CompletableFuture;

/** Completes once the service is ready. */
public class ReadinessTracker {
    public final CompletableFuture<Boolean> readyFuture = new CompletableFuture<>();
}
