// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package e6;

/** RequestCodeOffset: toRequestCode gives the request code of an offset (Login is 1). */
public final class RequestCodeOffset {
    private RequestCodeOffset() {
    }

    public static int toRequestCode(int offset) {
        return 0xface + offset;
    }
}
