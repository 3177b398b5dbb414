// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package oc;

import kotlin.jvm.functions.Function1;

/**
 * UserApiClient under its obfuscated name: getInstance, logout. lazyApi is its lazy API
 * holder, whose getValue() gives the API with its logout call; LogoutCallbackAdapter is the logout callback adapter. Logging out drops the
 * kept token (kakaouser.KakaoAccountManager).
 */
public class UserApiClient {
    private static final UserApiClient instance = new UserApiClient();
    public final Lazy lazyApi = new Lazy();

    public static UserApiClient getInstance() {
        return instance;
    }

    /**
     * Drops the token and reports success at once; the Kakao SDK first calls its server logout
     * API.
     */
    public void logout(Function1 callback) {
        kakaouser.KakaoAccountManager.accessToken = null;
        callback.invoke(null);
    }

    public static class Lazy {
        private final Api api = new Api();

        public Api getValue() {
            return api;
        }
    }

    public static class Api {
        public void logout(LogoutCallbackAdapter callback) {
            kakaouser.KakaoAccountManager.accessToken = null;
            callback.run(null);
        }
    }

    public static class LogoutCallbackAdapter {
        public final UserApiClient client;
        public final Function1 callback;

        public LogoutCallbackAdapter(UserApiClient client, Function1 callback) {
            this.client = client;
            this.callback = callback;
        }

        public void run(Throwable error) {
            callback.invoke(error);
        }
    }
}
