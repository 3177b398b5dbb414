// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sign-in options, with the field names the app's inlined builder code reads: b scopes, t account,
 * x id token requested, y server auth code requested, z force refresh token, A server client id, B hosted domain,
 * C extensions, D log session id.
 */
public class GoogleSignInOptions {
    public static final Scope G = new Scope("profile");
    public static final Scope H = new Scope("email");
    public static final Scope I = new Scope("openid");
    public static final Scope J = new Scope("https://www.googleapis.com/auth/games_lite");
    public static final GoogleSignInOptions E = new GoogleSignInOptions(3, new ArrayList<>(java.util.Collections.singletonList(I)), null, false, false, false, null, null, new HashMap<>(), null);
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = E;

    public final int version;
    public final ArrayList<Scope> b;
    public final Account t;
    public final boolean x;
    public final boolean y;
    public final boolean z;
    public final String A;
    public final String B;
    public final ArrayList<Object> C;
    public final String D;

    public GoogleSignInOptions(int version, ArrayList<Scope> scopes, Account account, boolean idTokenRequested,
            boolean serverAuthCodeRequested, boolean forceCodeForRefreshToken, String serverClientId,
            String hostedDomain, Map extensions, String logSessionId) {
        this.version = version;
        this.b = scopes;
        this.t = account;
        this.x = idTokenRequested;
        this.y = serverAuthCodeRequested;
        this.z = forceCodeForRefreshToken;
        this.A = serverClientId;
        this.B = hostedDomain;
        this.C = new ArrayList<Object>(extensions == null ? new ArrayList<>() : extensions.values());
        this.D = logSessionId;
    }

    /** Extensions by their position, as the app's code hands them back to the constructor. */
    public static Map Y0(List<?> extensions) {
        HashMap<Integer, Object> map = new HashMap<>();
        if (extensions != null) {
            for (int i = 0; i < extensions.size(); i++) map.put(i, extensions.get(i));
        }
        return map;
    }

    public static final class Builder {
        private final ArrayList<Scope> scopes;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.b);
            serverClientId = options.A;
        }

        public Builder requestIdToken(String clientId) {
            serverClientId = clientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            for (Scope s : more) scopes.add(s);
            return this;
        }

        public Builder requestEmail() {
            scopes.add(H);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(3, scopes, null, serverClientId != null, false, false, serverClientId, null, null, null);
        }
    }
}
