// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package m6;

/**
 * The current access token, reached as p_2.b().a.a.p (manager, holder, token, token string).
 * The login sets the token string (t_2); logging out clears it.
 */
public class p_2 {
    private static final p_2 instance = new p_2();
    public final Holder a = new Holder();

    public static p_2 b() {
        return instance;
    }

    public static class Holder {
        public Token a = new Token();
    }

    public static class Token {
        public String p;
    }
}
