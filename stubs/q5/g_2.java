// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): nobody can sign in with Facebook here.
package q5;

/** CallbackManager. */
public interface g_2 {
}
