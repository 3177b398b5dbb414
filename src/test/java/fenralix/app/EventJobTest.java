package fenralix.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventJobTest {

    /** The home page's event_list code opens the events page with the member's id and the page's own parameters; the page greets the member. */
    @Test
    public void eventPageOfTheMember() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        PaymentJobTest.joinAndSignIn(home, "events01");
        SignInJobTest.menu(home, "event_list^go_direct=attendance");
        WebViewActivity page = AppHost.follow(2000);
        assertTrue(page.url, page.url.contains("login_id=events01") && page.url.endsWith("&go_direct=attendance"));
        assertTrue(SignInJobTest.call(page.url, null).contains("Choi"));
    }
}
