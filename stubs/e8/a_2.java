// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): no Google account can sign in here.
package e8;

/** GoogleAuthException. */
public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
