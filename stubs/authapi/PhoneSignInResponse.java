// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package authapi;

/** The answer to a phone sign-in. */
public class PhoneSignInResponse {
    public String idToken;
    public String refreshToken;
    public long expiresIn;
    public String phoneNumber;
    public String temporaryProof;
    public String proofPhoneNumber;
}
