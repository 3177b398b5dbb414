// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package e6;

/** Validate: a is the state the SDK checks against. */
public final class Validate {
    public static int a = 0;

    private Validate() {
    }
}
