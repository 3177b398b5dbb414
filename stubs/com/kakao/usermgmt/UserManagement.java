// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.kakao.usermgmt;

import kotlin.jvm.functions.Function1;

/** The older user-management API: logging out drops the kept token and succeeds at once. */
public class UserManagement {
    private static final UserManagement instance = new UserManagement();

    public static UserManagement getInstance() {
        return instance;
    }

    public void requestLogout(Function1 callback) {
        kakaouser.KakaoAccountManager.accessToken = null;
        callback.invoke(null);
    }
}
