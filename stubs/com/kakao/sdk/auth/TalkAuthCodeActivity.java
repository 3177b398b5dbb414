// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): no Kakao account can sign in here.
package com.kakao.sdk.auth;

import android.app.Activity;

/** The screen that hands the login to KakaoTalk; it is never reached, since KakaoTalk login is unavailable here. */
public class TalkAuthCodeActivity extends Activity {
}
