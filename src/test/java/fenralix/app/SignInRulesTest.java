/*
 * Builds LoginActivity on its own and calls its script bridge twice with ^^-separated key=value
 * data, reading the shared preferences after each call. The second call's first field has no
 * value, and the bridge then clears what the first call stored.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class SignInRulesTest {

    /** What the sign-in page hands the app: a guest order number signs in as a guest, data without an id signs out. */
    @Test
    public void guestAndSignedOutData() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivity.JavascriptBridge bridge = (LoginActivity.JavascriptBridge) shadowOf(login.webView).getJavascriptInterface("javascriptAccessor");

        // With guest_flag=1, guest is stored as "1" and the username becomes the order number
        // G1234, not guestName.
        bridge.getClickData("auto_login_id=G1234^^guestName=Guest^^guest_flag=1^^save_id_flag=1");
        SharedPreferences pref = SignInJobTest.prefs();
        assertTrue(pref.getBoolean("loginstatus", false));
        assertEquals("1", pref.getString("guest", ""));
        assertEquals("G1234", pref.getString("username", ""));

        // auto_login_id without an = carries no id, so loginstatus turns false and username is
        // emptied.
        bridge.getClickData("auto_login_id^^guest_flag=0^^save_id_flag=0");
        assertFalse(SignInJobTest.prefs().getBoolean("loginstatus", true));
        assertEquals("", SignInJobTest.prefs().getString("username", "?"));
    }
}
