// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): nobody can sign in with Facebook here.
package q5;

/** GraphRequest; d_2 is its callback type. */
public class u {
    public interface d_2 {
    }
}
