// Stand-in for the Naver sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.nhn.android.naverlogin;

/** Told whether the Naver login succeeded. */
public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
