// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): nobody can sign in with Facebook here.
package q5;

/** FacebookException. */
public class m_2 extends RuntimeException {
    public m_2(String message) {
        super(message);
    }
}
