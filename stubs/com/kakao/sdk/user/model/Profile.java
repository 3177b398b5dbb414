// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): no Kakao account can sign in here.
package com.kakao.sdk.user.model;

/** a = nickname. */
public class Profile {
    public String nickname;

    public String a() {
        return nickname;
    }
}
