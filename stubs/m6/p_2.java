// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): nobody can sign in with Facebook here.
package m6;

/**
 * The current access token, reached as p_2.b().a.a.p (manager, holder, token, token string).
 * No one is signed in, so the token string is null.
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
