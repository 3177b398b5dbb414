// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): no Kakao account can sign in here.
package kakaouser;

import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** The user API client: asking for the user fails, since nobody signed in; logging out succeeds at once. */
public class KakaoAccountManager {
    private static final KakaoAccountManager instance = new KakaoAccountManager();
    public final UserApi userApi = new UserApi();

    public static KakaoAccountManager getInstance() {
        return instance;
    }

    public void logout(Function1 callback) {
        callback.invoke(null);
    }

    public void requestLogout(Function1 callback) {
        logout(callback);
    }

    public static class UserApi {
        public Call me(boolean secureResource, String propertyKeys) {
            return new Call();
        }
    }

    public static class Call {
        public void enqueue(Function2 callback) {
            callback.invoke(null, new ClientError(ClientErrorCause.TokenNotFound, "Kakao sign-in is not available"));
        }
    }
}
