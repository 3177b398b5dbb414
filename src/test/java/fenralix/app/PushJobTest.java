/*
 * Delivers one RemoteMessage straight into FcmIDService.onMessageReceived, then checks both the
 * notification manager's shadow and the home screen's message dialog. Home is launched before the
 * message arrives so its message icon can be tapped afterwards. The message box's adapter must
 * then hold exactly that one message.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import app.fcm.FCMMessageDialog;
import fenralix.app.receiver.FcmIDService;

@RunWith(AppRunner.class)
public class PushJobTest {

    /** A message handed to the app's push service (as the push host would) shows its notification and is listed in the home screen's message box. */
    @Test
    public void messageShowsNotificationAndInBox() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        Map<String, String> data = new HashMap<>();
        // The payload travels as a JSON string under the notification key; its title is what the
        // shown notification's content title must equal.
        data.put("notification", "{\"title\":\"Spring sale\",\"body\":\"20% off prints\",\"data\":{\"type\":\"1\"}}");
        // setupService creates the service and runs its onCreate before the message is delivered
        // to it.
        Robolectric.setupService(FcmIDService.class).onMessageReceived(new RemoteMessage(data, "m-1", null));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, so a second post for the same message would fail
        // here.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Spring sale", shadowOf(shown).getContentTitle().toString());

        // Tapping the toolbar's message icon shows the box, which ShadowDialog then returns as the
        // latest dialog.
        home.findViewById(R.id.iv_messsage).performClick();
        FCMMessageDialog box = (FCMMessageDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, box.getAdapter().items.size());
    }
}
