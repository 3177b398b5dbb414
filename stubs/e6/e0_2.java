// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): nobody can sign in with Facebook here.
package e6;

/** Validate: a is the state the SDK checks against. */
public final class e0_2 {
    public static int a = 0;

    private e0_2() {
    }
}
