// Stand-in for Apache HttpClient auth/connection internals named under renamed packages by PolaroidUtils.kt: only the
// members it calls.
package app.client;

import app.protocol.RequestContext;

/** Tells which user a request runs as. */
public interface PrincipalProvider {
    Object getUserPrincipal(RequestContext context);
}
