// Stand-in for Apache HttpClient auth/connection internals named under renamed packages by PolaroidUtils.kt: only the
// members it calls.
package app.auth;

import java.security.Principal;

public interface Credentials {
    Principal getUserPrincipal();
}
