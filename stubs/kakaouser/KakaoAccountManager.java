// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package kakaouser;

import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.Profile;
import com.kakao.sdk.user.model.User;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import signin.SignInAccount;

/**
 * The user API client and the token it keeps: a code of the settings' account (signin.SignInAccount) becomes its access
 * token; asking for the user answers the user of the kept token, else an error; logging out drops the token.
 */
public class KakaoAccountManager {
    private static final KakaoAccountManager instance = new KakaoAccountManager();
    public final UserApi userApi = new UserApi();
    /** The access token of the signed-in user, or null. */
    public static String accessToken;

    /** Issues the token of an authorization code (none for a code of no signed-in account) and keeps it. */
    public static OAuthToken issueToken(String code) {
        SignInAccount account = SignInAccount.byToken("kakaocode", code);
        if (account == null) return null;
        OAuthToken token = new OAuthToken();
        token.accessToken = accessToken = account.token("kakao");
        return token;
    }

    public static KakaoAccountManager getInstance() {
        return instance;
    }

    public void logout(Function1 callback) {
        // No logout request is sent: the token is only dropped and the callback told success,
        // where the SDK calls the logout API first.
        accessToken = null;
        callback.invoke(null);
    }

    public void requestLogout(Function1 callback) {
        logout(callback);
    }

    public static class UserApi {
        /**
         * Both arguments are ignored and no request is made; the user comes from the settings'
         * account.
         */
        public Call me(boolean secureResource, String propertyKeys) {
            return new Call();
        }
    }

    public static class Call {
        public void enqueue(Function2 callback) {
            SignInAccount account = accessToken == null ? null : SignInAccount.byToken("kakao", accessToken);
            if (account == null) {
                callback.invoke(null, new ClientError(ClientErrorCause.TokenNotFound, "no Kakao user signed in"));
                return;
            }
            User user = new User();
            // a Kakao user id is a number: the account's id, or a number made from it
            user.id = account.id.matches("\\d{1,18}") ? Long.parseLong(account.id) : account.id.hashCode() & 0x7fffffffL;
            user.kakaoAccount = new Account();
            user.kakaoAccount.email = account.email;
            user.kakaoAccount.profile = new Profile();
            user.kakaoAccount.profile.nickname = account.name;
            callback.invoke(user, null);
        }
    }
}
