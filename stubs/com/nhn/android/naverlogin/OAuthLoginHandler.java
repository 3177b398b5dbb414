// Stand-in for the Naver sign-in SDK (a sign-in service, not rebuilt): no Naver account can sign in here.
package com.nhn.android.naverlogin;

/** Told whether the Naver login succeeded. */
public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
