// Stand-in for Apache HttpClient auth/connection internals named under renamed packages by PolaroidUtils.kt: only the
// members it calls.
package app.conn;

/** A client connection. */
public interface Connection {
    boolean isOpen();
}
