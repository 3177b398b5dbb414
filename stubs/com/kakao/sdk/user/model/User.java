// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): no Kakao account can sign in here.
package com.kakao.sdk.user.model;

/** a = the user id. */
public class User {
    public Long id;
    public Account kakaoAccount;

    public Long a() {
        return id;
    }

    public Account getKakaoAccount() {
        return kakaoAccount;
    }
}
