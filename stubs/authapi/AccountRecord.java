// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package authapi;

/** One account as the service knows it. */
public class AccountRecord {
    public String localId;
    public String email;
}
