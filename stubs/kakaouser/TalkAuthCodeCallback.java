// Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt): no Kakao account can sign in here.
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
        return tokenListener.invoke(null, error);
    }
}
