// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): no Kakao account can sign in here.
package kakaoauth;

import kakaosdk.SdkResultReceiver;

public class AuthResultReceiver extends SdkResultReceiver {
}
