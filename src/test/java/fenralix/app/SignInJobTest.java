/*
 * Signs a member in by fetching the sign-in page's form over HTTP, posting it as the page would,
 * and passing the data found in the answer to LoginActivity's script bridge. The static helpers
 * are shared with other tests: home launches the app, and signIn and signedIn run the page flow.
 * call performs the HTTP request, clickData extracts the bridge argument, and prefs opens the
 * shared preferences the bridge writes.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(AppRunner.class)
public class SignInJobTest {

    /** Signs in from the home menu through the sign-in page (as its form and script do), then signs out. */
    @Test
    public void signInThenOut() throws Exception {
        AppHost.start(null);
        // The member is registered on the server first, and its user_name form field later becomes
        // the stored username.
        call("https://app100.service.example/api/member.class.asp?mode=app_member_regist&user_id=signin01&user_pw=pass01"
                + "&user_email=signin01@mail.example", "user_name=Kim");
        MainHomeActivity home = home();
        AppHost.homeMenu(home, R.id.dlg_home_menu_btLogin);
        Intent login = AppHost.nextStarted(2000);
        LoginActivity screen = AppHost.open(login);
        // a wrong password: the page says so and the app stays signed out
        assertEquals(null, signIn(screen, "signin01", "wrong"));
        signedIn(screen, "signin01", "pass01"); // again on the page shown

        SharedPreferences pref = prefs();
        assertTrue(pref.getBoolean("loginstatus", false));
        assertEquals("signin01", pref.getString("autologin_userid", ""));
        assertEquals("Kim", pref.getString("username", ""));

        // Sign-out goes through the home page's bridge code; loginstatus then turns false and the
        // saved id is emptied.
        menu(home, "fenralix_app_logout");
        assertFalse(prefs().getBoolean("loginstatus", true));
        assertEquals("", prefs().getString("autologin_userid", "?"));
    }

    /** Signs in from the home screen's menu as a person does on the sign-in page; returns once the app has the member's info. */
    static void signIn(MainHomeActivity home, String id, String password) throws Exception {
        AppHost.homeMenu(home, R.id.dlg_home_menu_btLogin);
        // The started intent is opened into LoginActivity, and the page flow runs on that screen.
        signedIn(AppHost.open(AppHost.nextStarted(2000)), id, password);
    }

    /** Signs in on the sign-in page shown; returns once the app has the member's info. */
    static void signedIn(LoginActivity screen, String id, String password) throws Exception {
        String data = signIn(screen, id, password);
        ((LoginActivity.JavascriptBridge) shadowOf(screen.webView).getJavascriptInterface("javascriptAccessor")).getClickData(data);
        // After the bridge call, waits 1500 ms for the app to take in the member's info; the
        // sign-in screen must then finish itself.
        AppHost.settle(1500);
        assertTrue(screen.isFinishing());
    }

    /** Posts the sign-in page's form; returns the data the answer hands to the app's bridge (null if none). */
    static String signIn(LoginActivity screen, String id, String password) throws Exception {
        // The page URL is what the screen's web view last loaded, and it must be the login_check
        // page.
        String page = shadowOf(screen.webView).getLastLoadedUrl();
        assertTrue(page, page.contains("mode=login_check"));
        String form = call(page, null);
        // The greedy leading match keeps the last action attribute; if none is found, replaceAll
        // returns the whole form unchanged. For example, '<form action="login_ok.asp">' gives
        // login_ok.asp.
        String action = form.replaceAll("(?s).*action=\"([^\"]*)\".*", "$1");
        // The action is resolved against the page URL, so a relative path keeps the page's host
        // and folder.
        String answer = call(new URL(new URL(page), action).toString(), "user_id=" + id + "&user_pw=" + password);
        return clickData(answer);
    }

    /** What a page hands the app's script bridge (getClickData), or null. */
    static String clickData(String page) {
        // Finds the first getClickData('...') call, whose argument cannot contain a single quote;
        // for example, getClickData('auto_login_id=a') gives auto_login_id=a.
        Matcher m = Pattern.compile("getClickData\\('([^']*)'\\)").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    /** The app started from the launcher, as a person does, to its home screen (after AppHost.start). */
    static MainHomeActivity home() throws Exception {
        return (MainHomeActivity) AppHost.launch(screen -> { });
    }

    /** A tap on the home page's menu: the page calls the app's bridge with the menu's code. */
    static void menu(MainHomeActivity home, String code) {
        ((MainHomeActivity.WebAppBridge) shadowOf(home.webView).getJavascriptInterface("javascriptAccessor")).getClickData(code);
    }

    static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("fenralix_photo", 0);
    }

    /** A GET (form null) or a form POST to the shop's server, as a browser page sends it; the answer as text. */
    static String call(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With a form, enabling output turns the request into a POST; without one, it stays a GET.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any code other than 200 fails with the server's error body in the message.
        if (c.getResponseCode() != 200) throw new AssertionError(url + ": " + new String(c.getErrorStream().readAllBytes()));
        try (InputStream in = c.getInputStream()) {
            // The body is read as UTF-8 whatever charset the server declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
