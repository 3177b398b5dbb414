// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package oc;

import kotlin.jvm.functions.Function1;

/**
 * UserApiClient under its obfuscated name: a = instance, b = logout. a_5 is its lazy API
 * holder, whose a() gives the API with i0 = logout call; c is the logout callback adapter. Logging out drops the
 * kept token (kakaouser.KakaoAccountManager).
 */
public class b_2 {
    private static final b_2 instance = new b_2();
    public final Lazy a_5 = new Lazy();

    public static b_2 a() {
        return instance;
    }

    public void b(Function1 callback) {
        kakaouser.KakaoAccountManager.accessToken = null;
        callback.invoke(null);
    }

    public static class Lazy {
        private final Api api = new Api();

        public Api a() {
            return api;
        }
    }

    public static class Api {
        public void i0(c callback) {
            kakaouser.KakaoAccountManager.accessToken = null;
            callback.run(null);
        }
    }

    public static class c {
        public final b_2 client;
        public final Function1 callback;

        public c(b_2 client, Function1 callback) {
            this.client = client;
            this.callback = callback;
        }

        public void run(Throwable error) {
            callback.invoke(error);
        }
    }
}
