package fenralix.app.dravelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fenralix.app.AppHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.galrilio.GalriLioSteps;

@RunWith(RobolectricTestRunner.class)
public class DraveLinBookJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Without the kids app's key the menu code opens no screen: a message says to join through the kids app. */
    @Test
    public void withoutTheKidsKeyAMessageShows() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 0);
        home.new WebAppBridge().getClickData("dravelin_make_hard_8x8");
        assertNull(AppHost.nextStarted(500));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txtContent);
        assertEquals("키즈곰곰앱으로 참여한 내역이 없습니다.", message.getText().toString().split("\n")[0]);
    }
}
