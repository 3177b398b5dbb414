// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt; no registry serves the obfuscated build the code names): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package m6;

/** LoginResult: the access token of the login and its user id. */
public class LoginResult {
    public final String accessToken, userId;

    public LoginResult(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }
}
