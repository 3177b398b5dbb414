/*
 * Kotlin two-argument callback for the Kakao account login. It passes the token and the error to
 * the activity's handleAuthResult and returns null as its result.
 */
package login;

import com.kakao.sdk.auth.model.OAuthToken;

import fenralix.app.kakao.NewKaKaoLoginActivity;
import kotlin.jvm.functions.Function2;

/** Hands the token (or the error) of the Kakao account login to the login screen. */
public final class AccountTokenListener implements Function2 {
    public final NewKaKaoLoginActivity activity;

    public AccountTokenListener(NewKaKaoLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object invoke(Object token, Object error) {
        // Either argument may be null, and the casts let null through, so handleAuthResult has to
        // decide which of the two is set.
        activity.handleAuthResult((OAuthToken) token, (Throwable) error);
        return null;
    }
}
