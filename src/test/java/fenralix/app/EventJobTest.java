package fenralix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class EventJobTest {

    /** The home page's event_list code opens the events page with the member's id and the page's own parameters; the page it loads greets the member. */
    @Test
    public void eventPageOfTheMember() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        PaymentJobTest.joinAndSignIn(home, "events01");
        SignInJobTest.menu(home, "event_list^go_direct=attendance");
        WebViewActivity page = AppHost.follow(2000);
        assertTrue(page.url, page.url.contains("login_id=events01") && page.url.endsWith("&go_direct=attendance"));
        AppHost.settle(3000);
        assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("Choi"));
    }

    /** A code that the events page's screen doesn't handle (a product of the home menu) leaves the page open. */
    @Test
    public void unknownPageCodeLeavesThePageOpen() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        AppHost.homeMenu(home, R.id.dlg_home_menu_btEvent);
        WebViewActivity events = AppHost.follow(2000);
        ((WebViewActivity.JsBridge) shadowOf(events.webView).getJavascriptInterface("javascriptAccessor")).getClickData("tattoo_sticker_make");
        assertFalse(events.isFinishing());
    }
}
