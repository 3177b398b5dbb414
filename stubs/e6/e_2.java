// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package e6;

/** RequestCodeOffset: a gives the request code of an offset (Login is 1). */
public final class e_2 {
    private e_2() {
    }

    public static int a(int offset) {
        return 0xface + offset;
    }
}
