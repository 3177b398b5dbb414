// Stand-in for Apache HttpClient auth/connection internals named under renamed packages by PolaroidUtils.kt: only the
// members it calls.
package app.managed;

import javax.net.ssl.SSLSession;

import app.conn.Connection;

/** A pooled connection that can tell its TLS session (null on a plain connection). */
public interface ManagedConnection extends Connection {
    SSLSession getSslSession();
}
