// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package authflow;

import authapi.AccountInfoUpdate;
import authapi.AccountRecord;
import authapi.AuthCallback;
import authapi.ResponseCallback;
import authapi.TokenResponse;

/** The account service calls. The sign-in service is not part of this build, so each call fails. */
public class AuthOperations {
    private static final String UNAVAILABLE = "SIGN_IN_SERVICE_UNAVAILABLE";

    public static void finishPhoneSignIn(AuthOperations ops, TokenResponse token, String providerId, String phoneNumber,
                                         AuthCallback callback, ResponseCallback responseCallback) {
        responseCallback.onFailure(UNAVAILABLE);
    }

    public static void updateAccount(AuthOperations ops, AuthCallback callback, TokenResponse token, AccountInfoUpdate update,
                                     ResponseCallback responseCallback) {
        responseCallback.onFailure(UNAVAILABLE);
    }

    public static void updateLinkedAccount(AuthOperations ops, AuthCallback callback, TokenResponse token, AccountRecord record,
                                           AccountInfoUpdate update, ResponseCallback responseCallback) {
        responseCallback.onFailure(UNAVAILABLE);
    }
}
