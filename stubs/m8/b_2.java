// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): no Google account can sign in here.
package m8;

/** ApiException: a Play services call failed with a status code. */
public class b_2 extends Exception {
    public final int statusCode;

    public b_2(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }
}
