// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.kakao.sdk.auth;

import android.app.Activity;

/** The screen that hands the login to KakaoTalk; it is never reached, since KakaoTalk login is unavailable here. */
public class TalkAuthCodeActivity extends Activity {
}
