// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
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
