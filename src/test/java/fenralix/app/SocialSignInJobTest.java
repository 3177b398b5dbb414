/*
 * Runs social sign-in end to end: system properties choose the account the service screens sign
 * in, and the sign-in page's bridge opens each service's activity. Each result is handed back so
 * the page loads the shop's sns_login URL. signedIn then fetches that URL over HTTP, hands its
 * bridge data to LoginActivity, and checks the preferences, the toast and the home greeting. The
 * properties are cleared after every test so that no account carries over into the next test.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import fenralix.app.google.GoogleLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.naver.NaverLoginActivity;

@RunWith(AppRunner.class)
public class SocialSignInJobTest {

    @After
    public void noAccount() {
        // Clears all three properties after each test.
        account(null, null, null);
    }

    /**
     * Naver signs in the member the shop knows by that Naver account; after signing out, Google signs in an account
     * the shop doesn't know yet, and the shop joins it as a new member.
     */
    @Test
    public void signInThroughNaverThenGoogleAsNewMember() throws Exception {
        // After start, the shop's member id for the Naver account is read from the auto_login_id
        // field of the sns_login answer, keeping the text up to the first ^.
        AppHost.start(null);
        // the Naver account joined the shop on its web site before
        String known = SignInJobTest.clickData(SignInJobTest.call("https://app100.lumaphoto.example/service/member_s5/process.asp"
                + "?mode=sns_login&sns_site=naver&sns_id=lee@mail.example&sns_key=3001&sns_name=Lee", null))
                .replaceAll("^auto_login_id=([^^]*).*", "$1");
        MainHomeActivity home = SignInJobTest.home();

        // Key 3001 matches the sns_key the shop already knows, so the shop signs in the existing
        // member.
        account("3001", "Lee Naver", "lee@mail.example");
        LoginActivity login = loginPage(home, "sns_naver");
        NaverLoginActivity naver = AppHost.open(AppHost.nextStarted(2000));
        AppHost.settle(1500); // the token, then the profile from Naver's API
        assertTrue(naver.isFinishing());
        // The stored site and key are those of the Naver profile just signed in.
        assertEquals("naver", SignInJobTest.prefs().getString("user_sns_site", ""));
        assertEquals("3001", SignInJobTest.prefs().getString("user_sns_key", ""));
        // the profile saved, the screen finished with RESULT_OK; the system hands back the result set at that first
        // finish() (the screen's later setResult(RESULT_CANCELED) and finish() on its way out change nothing on a device)
        shadowOf(login).receiveResult(naver.getIntent(), Activity.RESULT_OK, null);
        // member is the id read from the shop earlier, so the sign-in must reuse it.
        signedIn(home, login, known, "Lee");

        SignInJobTest.menu(home, "fenralix_app_logout");
        assertFalse(SignInJobTest.prefs().getBoolean("loginstatus", true));

        // An id the shop has not seen, so this sign-in creates a new member.
        account("kim.g", "Kim Google", "kim@mail.example");
        login = loginPage(home, "sns_google");
        GoogleLoginActivity google = AppHost.open(AppHost.nextStarted(2000));
        Activity playServices = AppHost.follow(2000); // Play services' sign-in screen
        // Answering the Play services screen returns the account to GoogleLoginActivity, which
        // must then be finishing.
        AppHost.answer(google, playServices);
        assertTrue(google.isFinishing());
        AppHost.answer(login, google);
        // member is null, so any new id is accepted here; it is checked afterwards only to differ
        // from known.
        signedIn(home, login, null, "Kim Google");
        assertNotEquals(known, SignInJobTest.prefs().getString("autologin_userid", ""));
        assertEquals("kim@mail.example", SignInJobTest.prefs().getString("user_email", ""));
    }

    /** With no account set, the Kakao sign-in answers cancelled: the app stays signed out and asks the shop nothing. */
    @Test
    public void kakaoCancelledWithoutAccount() throws Exception {
        // Cleared again before start, so the Kakao screen finds no account.
        account(null, null, null);
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        LoginActivity login = loginPage(home, "sns_kakao");
        // The page URL before Kakao answers must be the same afterwards, which shows no shop
        // request was loaded.
        String page = shadowOf(login.webView).getLastLoadedUrl();
        NewKaKaoLoginActivity kakao = AppHost.open(AppHost.nextStarted(2000));
        assertTrue(kakao.isFinishing());
        // Any result other than RESULT_OK counts as cancelled.
        assertNotEquals(Activity.RESULT_OK, shadowOf(kakao).getResultCode());
        AppHost.answer(login, kakao);
        AppHost.settle(1000);
        assertEquals(page, shadowOf(login.webView).getLastLoadedUrl());
        assertFalse(SignInJobTest.prefs().getBoolean("loginstatus", false));
    }

    /** The account the sign-in stand-ins sign in (none: they answer cancelled). */
    private static void account(String id, String name, String email) {
        // Each pair is a property name and its value; a null value clears the property.
        String[][] settings = {{"sns.id", id}, {"sns.name", name}, {"sns.email", email}};
        for (String[] s : settings) {
            if (s[1] == null) System.clearProperty(s[0]);
            else System.setProperty(s[0], s[1]);
        }
    }

    /** The home menu's sign-in opens the sign-in page; a tap on a service's button there. */
    private static LoginActivity loginPage(MainHomeActivity home, String service) throws Exception {
        AppHost.homeMenu(home, R.id.dlg_home_menu_btLogin);
        LoginActivity login = AppHost.open(AppHost.nextStarted(2000));
        ((LoginActivity.JavascriptBridge) shadowOf(login.webView).getJavascriptInterface("javascriptAccessor")).getClickData(service);
        // Returns the sign-in screen after the service button's bridge call, with the service's
        // activity start queued.
        return login;
    }

    /**
     * After the service's screen answered: the shop's page that the sign-in page then opens signs the member in
     * (member id known, else a new one) and hands it to the app, which returns home signed in with the shop's name.
     */
    private static void signedIn(MainHomeActivity home, LoginActivity login, String member, String name) throws Exception {
        // Waits for the page to load the shop's sns_login URL after the service's result.
        AppHost.settle(1000);
        String page = shadowOf(login.webView).getLastLoadedUrl();
        assertTrue(page, page.contains("mode=sns_login"));
        // The URL is fetched directly over HTTP, as the web view would fetch it, and its bridge
        // data is extracted.
        String data = SignInJobTest.clickData(SignInJobTest.call(page, null));
        ((LoginActivity.JavascriptBridge) shadowOf(login.webView).getJavascriptInterface("javascriptAccessor")).getClickData(data);
        AppHost.settle(1500);
        assertTrue(login.isFinishing());
        // The finished login screen's result goes back to home, then onResume is run by hand so
        // home refreshes its greeting from the preferences.
        AppHost.answer(home, login);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        String id = SignInJobTest.prefs().getString("autologin_userid", "");
        // When member is null, the id is whatever the shop gave, and the greeting check below
        // still uses it.
        if (member != null) assertEquals(member, id);
        assertTrue(SignInJobTest.prefs().getBoolean("loginstatus", false));
        assertEquals(name, SignInJobTest.prefs().getString("username", ""));
        assertEquals(name + ", welcome.", ShadowToast.getTextOfLatestToast());
        assertEquals(id + "님 안녕하세요!", ((TextView) home.findViewById(R.id.txtLoginAlert)).getText().toString());
    }
}
