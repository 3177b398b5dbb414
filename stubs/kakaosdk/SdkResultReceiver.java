// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package kakaosdk;

import android.os.ResultReceiver;

/** The receiver KakaoTalk answers through; callback is told the result. */
public class SdkResultReceiver extends ResultReceiver {
    public Object callback;

    public SdkResultReceiver() {
        super(null);
    }
}
