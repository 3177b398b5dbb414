// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package m6;

/**
 * The current access token, reached as AccessTokenManager.getInstance().holder.currentAccessToken.token.
 * The login sets the token string (LoginResultCallback); logging out clears it.
 */
public class AccessTokenManager {
    private static final AccessTokenManager instance = new AccessTokenManager();
    public final Holder holder = new Holder();

    public static AccessTokenManager getInstance() {
        return instance;
    }

    public static class Holder {
        public Token currentAccessToken = new Token();
    }

    public static class Token {
        public String token;
    }
}
