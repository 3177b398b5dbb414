/*
 * Walks a signed-in member from the home menu's service-centre entry to the question list, then to
 * the write form, and back to the list. Each screen is opened from the intent the previous one
 * started, so the list, form and answer steps must run in this order. The save is tried once
 * without consent to check the refusal before the form is filled.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class QuestionJobTest {

    /** A signed-in member writes a question from the home menu's question screen; the server keeps it and the list shows it. */
    @Test
    public void writeThenList() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        // A member id used only by this test is joined and signed in, because the question screens
        // need a signed-in member.
        PaymentJobTest.joinAndSignIn(home, "asker001");
        AppHost.homeMenu(home, R.id.dlg_home_menu_btServiceCenter);
        QuestionListActivity list = AppHost.follow(2000);
        AppHost.settle(1000);
        list.findViewById(R.id.btnWrite).performClick();
        Intent write = AppHost.nextStarted(2000);
        QuestionAddActivity add = AppHost.open(write);
        AppHost.settle(1000);

        add.findViewById(R.id.btnSave).performClick();
        // With the privacy box unticked, save only shows this toast and leaves the form open.
        assertEquals("개인정보 수집에 동의해주세요.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) add.findViewById(R.id.privacyAgreeCheckbox)).setChecked(true);
        ((EditText) add.findViewById(R.id.editContent)).setText("When does order 7001 ship?");
        add.findViewById(R.id.btnSave).performClick();
        AppHost.settle(1500);
        // isFinishing after the settle shows the server accepted the post and the form closed
        // itself.
        assertTrue(add.isFinishing());

        // Hands the form's result back to the list, which then reloads its rows.
        AppHost.answer(list, add);
        AppHost.settle(1500);
        // Exactly one row is expected: the question just written.
        assertEquals(1, list.listLayout.getChildCount());
        String title = ((TextView) list.listLayout.getChildAt(0).findViewById(R.id.txtNoticeTitle)).getText().toString();
        // The title is checked by its category prefix, and the full title is used as the failure
        // message.
        assertTrue(title, title.startsWith("[주문/결제]"));
    }
}
