// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): no Kakao account can sign in here.
package com.kakao.usermgmt;

import kotlin.jvm.functions.Function1;

/** The older user-management API: logging out succeeds at once. */
public class UserManagement {
    private static final UserManagement instance = new UserManagement();

    public static UserManagement getInstance() {
        return instance;
    }

    public void requestLogout(Function1 callback) {
        callback.invoke(null);
    }
}
