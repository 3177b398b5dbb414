// Stand-in for the Naver sign-in SDK (a sign-in service, not rebuilt): no Naver account can sign in here.
package com.nhn.android.naverlogin;

import android.content.Context;

/** The Naver login: starting it reports failure once the caller is done; there is no token and no API answer. */
public class OAuthLogin {
    private static final OAuthLogin instance = new OAuthLogin();
    private String accessToken;

    public static OAuthLogin getInstance() {
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    public void startOauthLoginActivity(android.app.Activity activity, OAuthLoginHandler handler) {
        // the answer comes back once the (absent) login screen closes, i.e. after the caller's code runs on
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> handler.run(false));
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    public String requestApi(Context context, String accessToken, String url) {
        return "{\"message\":\"not available\"}";
    }

    public void logout(Context context) {
        accessToken = null;
    }

    public boolean logoutAndDeleteToken(Context context) {
        accessToken = null;
        return true;
    }
}
