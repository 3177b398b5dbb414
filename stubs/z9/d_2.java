// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): no Google account can sign in here.
package z9;

/** Completion listener of the obfuscated task type (OnCompleteListener). */
public interface d_2<T> {
    void onComplete(i_2<T> task);
}
