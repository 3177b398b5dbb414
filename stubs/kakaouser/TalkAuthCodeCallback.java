// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package kakaouser;

import kotlin.jvm.functions.Function2;

/** Turns a KakaoTalk authorization code into a token; with no code, the error goes on to the token listener. */
public class TalkAuthCodeCallback implements Function2 {
    public final Function2 tokenListener;
    public final String codeVerifier;

    public TalkAuthCodeCallback(Function2 tokenListener, String codeVerifier) {
        this.tokenListener = tokenListener;
        this.codeVerifier = codeVerifier;
    }

    @Override
    public Object invoke(Object code, Object error) {
        return tokenListener.invoke(code == null ? null : KakaoAccountManager.issueToken((String) code), error);
    }
}
