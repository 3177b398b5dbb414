// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): no Kakao account can sign in here.
package kakaosdk;

import android.os.ResultReceiver;

/** The receiver KakaoTalk answers through; callback is told the result. */
public class SdkResultReceiver extends ResultReceiver {
    public Object callback;

    public SdkResultReceiver() {
        super(null);
    }
}
