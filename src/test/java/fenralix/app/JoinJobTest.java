/*
 * Runs the join flow end to end and checks the result against the server. The events page's join
 * link is fetched from the server and passed to the page's JavaScript bridge. The register screen
 * that starts is filled in and submitted, and the new member is then checked by signing in. A
 * second register screen opened from the same intent tries the same id, and the test checks that
 * the first member's name and password still hold. fill and signedInName are reused by
 * JoinRulesTest.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class JoinJobTest {

    /** The events page's join link opens the join form; a filled form makes the member on the server, who can sign in. */
    @Test
    public void joinFromTheEventsPage() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        AppHost.homeMenu(home, R.id.dlg_home_menu_btEvent);
        WebViewActivity events = AppHost.follow(2000);
        String page = events.url;
        // The click data is read from the page's own response, fetched with no body, so the link
        // the test passes to the bridge is the one the server serves.
        String link = SignInJobTest.clickData(SignInJobTest.call(page, null));
        assertEquals("member_registration", link);
        ((WebViewActivity.JsBridge) shadowOf(events.webView).getJavascriptInterface("javascriptAccessor")).getClickData(link);
        // Screens started on the way are skipped until the register screen appears. If nothing
        // starts within 1000 ms, next ends up null.
        Intent next;
        do {
            next = AppHost.nextStarted(1000);
        } while (next != null && !next.getComponent().getClassName().equals(RegisterActivity.class.getName()));
        // The intent is kept so the second attempt can open a fresh register screen from it.
        RegisterActivity join = AppHost.open(next);

        fill(join, "joiner01", "pass01", "joiner01@mail.example", "Lee");
        join.findViewById(R.id.btnCreateMember).performClick();
        AppHost.settle(1500);
        // A successful join shows an InfoDialog, not the OkMessageDialog used for refusals.
        assertTrue(ShadowDialog.getLatestDialog() instanceof app.upload.InfoDialog);
        // The new member can sign in with the typed password, and the server returns the typed
        // name.
        assertEquals("Lee", signedInName("joiner01", "pass01"));

        // the same id again: the server's own message, and no second member
        RegisterActivity again = AppHost.open(next);
        // Same id and e-mail, but a new password and name, so any overwrite of the first member
        // would show up below.
        fill(again, "joiner01", "other1", "joiner01@mail.example", "Park");
        again.findViewById(R.id.btnCreateMember).performClick();
        AppHost.settle(1500);
        // The refusal text comes from the server's response and is shown in an OkMessageDialog.
        assertEquals("이미 사용중인 아이디입니다.", ((app.upload.OkMessageDialog) ShadowDialog.getLatestDialog()).message);
        // The first password still signs in and the first name is unchanged, so no second member
        // was made and the first was not overwritten.
        assertEquals("Lee", signedInName("joiner01", "pass01"));
    }

    /**
     * Both agreement boxes are ticked so the form's consent check passes. JoinRulesTest.refusal
     * sets chkAgree again afterwards when it needs the refusal.
     */
    static void fill(RegisterActivity join, String id, String password, String email, String name) {
        join.editUserId.setText(id);
        join.editPassword.setText(password);
        join.editEmail.setText(email);
        join.editUserName.setText(name);
        ((CheckBox) join.findViewById(R.id.chkAgree)).setChecked(true);
        ((CheckBox) join.findViewById(R.id.chkPrivacy)).setChecked(true);
    }

    /** The name the server gives for a member after the sign-in page takes id and password ("" if refused). */
    static String signedInName(String id, String password) throws Exception {
        String form = "https://app100.lumaphoto.example/service/member_s5/process.asp?mode=login";
        // A null click data from the sign-in response means the server refused the id and
        // password, and the method returns "".
        if (SignInJobTest.clickData(SignInJobTest.call(form, "user_id=" + id + "&user_pw=" + password)) == null) return "";
        String info = SignInJobTest.call("https://app100.lumaphoto.example/service/member_s5/process.asp?mode=member_info_check&auto_login_id=" + id, "");
        // (?s) lets .* cross line breaks, and the group captures the user_name value, so
        // {"user_name":"X"} gives X. If nothing matches, replaceAll returns the whole response
        // unchanged.
        return info.replaceAll("(?s).*\"user_name\":\"([^\"]*)\".*", "$1");
    }
}
