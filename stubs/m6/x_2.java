// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): nobody can sign in with Facebook here.
package m6;

/** LoginResult. */
public class x_2 {
}
