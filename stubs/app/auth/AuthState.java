// Stand-in for Apache HttpClient auth/connection internals named under renamed packages by PolaroidUtils.kt: only the
// members it calls.
package app.auth;

/** The authentication state of a target or proxy: the scheme in use and the credentials given. */
public class AuthState {
    public AuthScheme authScheme;
    public Credentials credentials;
}
