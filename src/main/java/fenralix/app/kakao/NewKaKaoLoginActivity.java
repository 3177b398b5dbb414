/*
 * Signs the user in through the Kakao SDK, saves the returned profile in shared preferences, and
 * reports the outcome to the launching activity with setResult. onCreate uses app-based login with
 * a PKCE code challenge when KakaoTalk login is available, and browser account login otherwise.
 * Both paths hand the SDK a token listener that wraps this activity. handleAuthResult takes the
 * token or error, and on a token it requests the profile. invoke receives that profile, writes the
 * preference keys, sets the result and finishes.
 */
package fenralix.app.kakao;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.kakao.sdk.auth.TalkAuthCodeActivity;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.Gender;
import com.kakao.sdk.user.model.Profile;
import com.kakao.sdk.user.model.User;

import functions.BiResultConsumer;

import java.nio.charset.StandardCharsets;

import kakaoauth.AuthClient;
import kakaoauth.AuthResultReceiver;

import kakaosdk.SdkLogger;
import kakaosdk.SdkResultReceiver;

import kakaouser.AccountAuthCodeCallback;
import kakaouser.KakaoAccountManager;
import kakaouser.TalkAuthCodeCallback;
import kakaouser.UserInfoCallback;

import login.AccountTokenListener;
import login.TalkTokenListener;

import fenralix.app.R;

import app.render.AppUtils;

public class NewKaKaoLoginActivity extends Activity implements BiResultConsumer {
    /**
     * Has the value 0, the same as RESULT_CANCELED, so callers see a profile failure and a
     * cancelled login as the same code.
     */
    public static final int RESULT_FAILED = 0;

    /**
     * When both token and error are null, nothing is done and the activity stays open.
     */
    public final void handleAuthResult(OAuthToken token, Throwable error) {
        // The error is checked first, so an error that arrives with a token still cancels.
        if (error != null) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (token != null) {
            // request the user profile; the result comes back through invoke()
            KakaoAccountManager manager = KakaoAccountManager.getInstance();
            manager.userApi.me(true, null).enqueue(new UserInfoCallback(this));
        }
    }

    @Override
    public Object invoke(Object userResult, Object errorResult) {
        // The casts are needed because BiResultConsumer passes plain Objects; the profile callback
        // supplies a User and a Throwable.
        User user = (User) userResult;
        Throwable error = (Throwable) errorResult;
        if (error != null || user == null) {
            setResult(RESULT_FAILED);
        } else {
            // All profile fields go into the "fenralix_photo" preferences file in one editor, so a
            // single commit below stores them together.
            SharedPreferences.Editor edit = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
            // Converted with String.valueOf so the key is stored as a string whatever its source
            // type.
            edit.putString("user_sns_key", String.valueOf(user.a()));
            Account account = user.getKakaoAccount();
            // Without an account, only user_sns_key is written, and the other keys keep any values
            // from an earlier login.
            if (account != null) {
                String snsId = account.b();
                // fall back to the other id when this one is missing or only whitespace
                boolean blank = true;
                if (snsId != null) {
                    // Steps by code point rather than by char so a surrogate pair counts as one
                    // character; for example " \t" leaves blank true, while " a" sets it false at
                    // index 1.
                    for (int i = 0; i < snsId.length(); ) {
                        int codePoint = snsId.codePointAt(i);
                        if (!Character.isWhitespace(codePoint)) {
                            blank = false;
                            break;
                        }
                        i += Character.charCount(codePoint);
                    }
                }
                if (blank) {
                    String fallbackId = account.d();
                    // If the fallback is also null, snsId keeps its original blank or null value
                    // and that is what gets stored.
                    if (fallbackId != null) {
                        snsId = fallbackId;
                    }
                }
                edit.putString("user_sns_id", snsId);
                String birth = account.a();
                if (birth == null) {
                    // An empty string replaces null so the key is written with a string either
                    // way.
                    birth = "";
                }
                edit.putString("user_sns_birth", birth);
                edit.putString("user_sns_site", "kakao");
                Profile profile = account.getProfile();
                if (profile != null) {
                    // The name passes through AppUtils.stripSpecialChars before storing; with no
                    // profile, any earlier name stays in place.
                    edit.putString("user_sns_name", AppUtils.stripSpecialChars(profile.a()));
                }
                Gender gender = account.getGender();
                if (gender != null) {
                    // Stores the enum constant's name; when no gender is given, an empty string
                    // overwrites any earlier value.
                    edit.putString("user_sns_gender", gender.name());
                } else {
                    edit.putString("user_sns_gender", "");
                }
            }
            // commit() writes synchronously before the result is set, so the caller can read these
            // keys as soon as it sees RESULT_OK.
            edit.commit();
            setResult(RESULT_OK);
        }
        // Runs on both branches, so the activity closes once the profile call answers.
        finish();
        // The callback interface needs a return value, and nothing uses it.
        return null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login_kakao);
        KakaoAccountManager.getInstance();
        AuthClient.Companion companion = AuthClient.Companion;
        if (companion.getInstance().isKakaoTalkLoginAvailable(this)) {
            // login through the KakaoTalk app with a PKCE code challenge
            KakaoAccountManager.getInstance();
            TalkTokenListener tokenListener = new TalkTokenListener(this);
            // The verifier made here is held by the callback while its challenge goes out with the
            // request, so the later code exchange is paired with the same verifier.
            String codeVerifier = companion.codeVerifier();
            AuthClient authClient = companion.getInstance();
            TalkAuthCodeCallback authCodeCallback = new TalkAuthCodeCallback(tokenListener, codeVerifier);
            Throwable failure;
            // On this second availability check, a failure sends a NotSupported ClientError to the
            // callback instead of starting the app.
            if (!authClient.isKakaoTalkLoginAvailable(this)) {
                failure = new ClientError(ClientErrorCause.NotSupported, "KakaoTalk not installed");
            } else {
                try {
                    String clientId = authClient.applicationInfo.getClientId();
                    String redirectUri = authClient.applicationInfo.getRedirectUri();
                    String kaHeader = authClient.contextInfo.getKaHeader();
                    Bundle extras = new Bundle();
                    String approvalType = authClient.approvalType.getValue();
                    if (approvalType != null) {
                        extras.putString("approval_type", approvalType);
                    }
                    // The challenge is computed from the verifier's UTF-8 bytes, and "S256" names
                    // that transform to the server.
                    byte[] bytes = codeVerifier.getBytes(StandardCharsets.UTF_8);
                    extras.putString("code_challenge", companion.codeChallenge(bytes));
                    extras.putString("code_challenge_method", "S256");
                    // The receiver carries authCodeCallback, so the auth code or error returned to
                    // it reaches the token listener.
                    SdkResultReceiver resultReceiver = new AuthResultReceiver();
                    resultReceiver.callback = authCodeCallback;
                    Intent talkIntent = new Intent(this, TalkAuthCodeActivity.class);
                    Intent capriIntent = new Intent("com.kakao.talk.intent.action.CAPRI_LOGGED_IN_ACTIVITY")
                            .addCategory("android.intent.category.DEFAULT");
                    // The app-login intent is nested as an extra of the TalkAuthCodeActivity
                    // intent, together with the request code and the client id, redirect URI, KA
                    // header and PKCE parameters.
                    Intent loginIntent = talkIntent.putExtra("key.login.intent",
                            capriIntent.putExtra("com.kakao.sdk.talk.appKey", clientId)
                            .putExtra("com.kakao.sdk.talk.redirectUri", redirectUri).putExtra("com.kakao.sdk.talk.kaHeader", kaHeader)
                            .putExtra("com.kakao.sdk.talk.extraparams", extras)).putExtra("key.request.code", 10012);
                    Bundle receiverBundle = new Bundle();
                    receiverBundle.putParcelable("key.result.receiver", resultReceiver);
                    Intent startIntent = loginIntent.putExtra("key.bundle", receiverBundle);
                    startActivity(startIntent);
                    // Returning skips the failure call below, and the outcome then comes back
                    // through the result receiver.
                    return;
                } catch (Throwable e) {
                    // Any exception while building or starting the intent becomes the failure
                    // handed to the callback.
                    failure = e;
                    SdkLogger.logError(SdkLogger.Companion.getInstance(), failure, 5);
                }
            }
            // Reached only on failure, so the callback still runs once and the login flow can end.
            authCodeCallback.invoke(null, failure);
        } else {
            // login with the Kakao account in a browser; 13612 marks the arguments left at their defaults
            KakaoAccountManager.getInstance();
            AccountTokenListener tokenListener = new AccountTokenListener(this);
            // This flow also gets a fresh verifier, shared with the account callback, which keeps
            // the same PKCE pairing as the app path.
            String codeVerifier = companion.codeVerifier();
            AuthClient.authorizeWithKakaoAccount(companion.getInstance(), this, null, null, null, null, null, null, null, false, null, null, codeVerifier, null, null,
                    new AccountAuthCodeCallback(tokenListener, codeVerifier), 13612);
        }
    }
}
