/*
 * Robolectric test that a member's push notice choice travels from the home screen to the app's
 * preferences and to the member server. It signs a new member in and turns alarms off through the
 * page's menu code. It then checks the settings screen and accepts notices in the message box; the
 * order matters, because each step starts from the state the one before left.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import app.fcm.FCMMessageDialog;
import app.upload.PushConsentDialog;
import server.MemberEndpoints;

@RunWith(AppRunner.class)
public class AlarmJobTest {

    /** The page's alarm_no turns push off (the settings screen shows it); accepting in the message box turns it on and the server keeps the choice. */
    @Test
    public void alarmChoiceReachesTheServer() throws Exception {
        // A null folder keeps whatever photos system property is already set.
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        PaymentJobTest.joinAndSignIn(home, "alarm001");
        SignInJobTest.menu(home, "fenralix_app_alarm_no");
        // The alarm-off menu code leaves a PushConsentDialog whose isAccept is false.
        assertFalse(((PushConsentDialog) ShadowDialog.getLatestDialog()).isAccept);
        AppHost.homeMenu(home, R.id.dlg_home_menu_btSet);
        // The settings screen is the next screen started from the home menu's settings button.
        SNSSettingActivity settings = AppHost.follow(2000);
        assertFalse(((CheckBox) settings.findViewById(R.id.chkPush)).isChecked());
        assertEquals("alarm001", ((TextView) settings.findViewById(R.id.txtSnsAccount)).getText().toString());

        settings.findViewById(R.id.btnBack).performClick(); // back to the home screen
        home.findViewById(R.id.iv_messsage).performClick();
        FCMMessageDialog box = (FCMMessageDialog) ShadowDialog.getLatestDialog();
        box.findViewById(R.id.tv_accept_notice).performClick();
        AppHost.settle(1500);
        // Accepting in the message box sets pushNotificationFlag; false is only the default used
        // when the key is absent.
        assertTrue(SignInJobTest.prefs().getBoolean("pushNotificationFlag", false));
        // MemberEndpoints keeps each member's alarm choice under "member:" plus the member id, and
        // "1" is the accepted choice.
        assertEquals("1", MemberEndpoints.alarms.get("member:alarm001"));
    }
}
