// Stand-in for Apache HttpClient auth/connection internals named under renamed packages by PolaroidUtils.kt: only the
// members it calls.
package app.auth;

/** An authentication scheme; connection-based schemes finish a handshake per connection. */
public interface AuthScheme {
    boolean isConnectionBased();

    boolean isComplete();
}
