// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): no Kakao account can sign in here.
package com.kakao.sdk.auth.model;

public class OAuthToken {
    public String accessToken;
}
