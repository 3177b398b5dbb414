package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class SocialSignInJobTest {

    /** Each social button of the sign-in page opens its sign-in screen; the SDK stand-in is not available, so the screen ends without a sign-in. */
    @Test
    public void eachSocialSignInEndsSignedOut() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        home.findViewById(R.id.layoutMenuCommonLogin).performClick();
        LoginActivity login = AppHost.open(AppHost.nextStarted(2000));
        LoginActivity.JavascriptBridge bridge = (LoginActivity.JavascriptBridge) shadowOf(login.webView).getJavascriptInterface("javascriptAccessor");
        for (String sns : new String[]{"sns_kakao", "sns_naver", "sns_google", "sns_facebook", "sns_apple"}) {
            bridge.getClickData(sns);
            Intent started = AppHost.nextStarted(2000);
            Activity screen = AppHost.open(started);
            AppHost.settle(500);
            Intent sdk = AppHost.nextStarted(100);
            // Play services' sign-in screen (not on this device) answers cancelled
            if (sdk != null) shadowOf(screen).receiveResult(sdk, Activity.RESULT_CANCELED, null);
            // Apple's sign-in page (a service not rebuilt) does not load: the person closes the screen
            if (!screen.isFinishing() && screen.findViewById(R.id.ivClose) != null) screen.findViewById(R.id.ivClose).performClick();
            assertTrue(sns, screen.isFinishing());
            assertNotEquals(sns, Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertFalse(SignInJobTest.prefs().getBoolean("loginstatus", false));
        }
        assertEquals(null, AppHost.nextStarted(200));
    }
}
