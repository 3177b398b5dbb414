// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package kakaoauth;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import kotlin.jvm.functions.Function2;

import signin.SignInAccount;

/**
 * The Kakao authorization client: KakaoTalk login is unavailable; the account login answers the authorization code of
 * the settings' account (signin.SignInAccount), or cancelled when none is set.
 */
public class AuthClient {
    public static final Companion Companion = new Companion();
    private static final AuthClient instance = new AuthClient();

    public final ApplicationInfo applicationInfo = new ApplicationInfo();
    public final ContextInfo contextInfo = new ContextInfo();
    public final ApprovalType approvalType = new ApprovalType();

    /**
     * Always false here, so KakaoTalk login is never offered; the SDK checks whether KakaoTalk can
     * take the login.
     */
    public boolean isKakaoTalkLoginAvailable(Context context) {
        return false;
    }

    /**
     * No account page opens here: the callback is answered at once, with the settings' account
     * code or a Cancelled error.
     */
    public static void authorizeWithKakaoAccount(AuthClient client, Activity activity, Object prompts, Object scopes,
            Object agt, Object channelPublicIds, Object serviceTerms, Object loginHint, Object nonce, boolean kauthTx,
            Object accountParameters, Object stateToken, String codeVerifier, Object settleId, Object redirectUri,
            Function2 callback, int mask) {
        SignInAccount account = SignInAccount.current();
        if (account == null) callback.invoke(null, new ClientError(ClientErrorCause.Cancelled, "Kakao sign-in was cancelled"));
        else callback.invoke(account.token("kakaocode"), null);
    }

    public static class Companion {
        public AuthClient getInstance() {
            return instance;
        }

        /** A random PKCE code verifier. */
        public String codeVerifier() {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        }

        /** The PKCE S256 challenge of a verifier. */
        public String codeChallenge(byte[] verifier) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier);
                return Base64.encodeToString(digest, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class ApplicationInfo {
        /**
         * Empty here, where the SDK gives the app key.
         */
        public String getClientId() {
            return "";
        }

        public String getRedirectUri() {
            return "";
        }
    }

    public static class ContextInfo {
        public String getKaHeader() {
            return "";
        }
    }

    public static class ApprovalType {
        public String getValue() {
            return null;
        }
    }
}
