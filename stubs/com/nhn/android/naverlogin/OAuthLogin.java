// Stand-in for the Naver sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.nhn.android.naverlogin;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import signin.SignInAccount;

/**
 * The Naver login: starting it signs in the settings' account (its access token kept) and reports success once the
 * caller is done, else failure; requestApi calls a Naver API with that token (GET, Authorization: Bearer).
 */
public class OAuthLogin {
    private static final OAuthLogin instance = new OAuthLogin();
    private String accessToken;

    public static OAuthLogin getInstance() {
        return instance;
    }

    /**
     * Ignores its arguments, whereas the Naver SDK keeps the client id, secret and name here for
     * the login.
     */
    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    public void startOauthLoginActivity(android.app.Activity activity, OAuthLoginHandler handler) {
        SignInAccount account = SignInAccount.current();
        accessToken = account == null ? null : account.token("naver");
        // the answer comes back once the login screen closes, i.e. after the caller's code runs on
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> handler.run(accessToken != null));
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    /** The API's answer (its error answer too), or null when it can't be reached. */
    public String requestApi(Context context, String accessToken, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (InputStream body = in) {
                return body == null ? null : new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    public void logout(Context context) {
        accessToken = null;
    }

    /**
     * Always true, with no server call; the SDK revokes the token at Naver and answers false when
     * that fails.
     */
    public boolean logoutAndDeleteToken(Context context) {
        accessToken = null;
        return true;
    }
}
