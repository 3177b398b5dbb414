// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package z9;

/** Completion listener of the obfuscated task type (OnCompleteListener). */
public interface TaskCompleteListener<T> {
    void onComplete(PlayServicesTask<T> task);
}
