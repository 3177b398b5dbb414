// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.google.android.gms.common.api;

/** An OAuth scope, compared by its URI. */
public final class Scope {
    public final String uri;

    public Scope(String uri) {
        // No check here; the real Scope rejects a null or empty URI.
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && ((Scope) o).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
