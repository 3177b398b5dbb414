package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.upload.OkMessageDialog;

@RunWith(AppRunner.class)
public class JoinRulesTest {

    /** The join form's own checks, in their order: each wrong field gets its message and nothing is sent. */
    @Test
    public void fieldChecks() {
        // One form serves every case: refusal rewrites the id, password, e-mail, name, first phone
        // part and agreement each time, so no earlier value carries over.
        RegisterActivity join = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals("아이디를 입력해 주십시오.", refusal(join, "", "pass01", "a@mail.example", "Kim", "", true));
        // Each case after the first passes the checks before it, so only the field under test is
        // wrong; "abc" is 3 characters, under the 6 the message names.
        assertEquals("아이디는 6~12자까지\n 입력가능합니다.", refusal(join, "abc", "pass01", "a@mail.example", "Kim", "", true));
        assertEquals("비밀번호는 6~12자까지\n 입력가능합니다.", refusal(join, "abcdef", "p1", "a@mail.example", "Kim", "", true));
        assertEquals("이메일 형식을 확인해 주세요", refusal(join, "abcdef", "pass01", "a@", "Kim", "", true));
        assertEquals("이름을 입력해 주십시오.", refusal(join, "abcdef", "pass01", "a@mail.example", "", "", true));
        // "01" is refused here, while the empty first phone part of the next case passes this
        // check and reaches the agreement check.
        assertEquals("핸드폰 번호를 정확히 입력해 주십시오", refusal(join, "abcdef", "pass01", "a@mail.example", "Kim", "01", true));
        assertEquals("이용약관 또는 개인정보 수집에\n동의 하셔야 합니다", refusal(join, "abcdef", "pass01", "a@mail.example", "Kim", "", false));
    }

    /** An e-mail with an underscore, a hyphen and a plus joins as it was typed. */
    @Test
    public void emailJoinsAsTyped() throws Exception {
        AppHost.start(null);
        RegisterActivity join = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        JoinJobTest.fill(join, "joiner02", "pass02", "kim_lee-2+photo@mail.example", "Kim");
        join.findViewById(R.id.btnCreateMember).performClick();
        AppHost.settle(1500);
        assertEquals("Kim", JoinJobTest.signedInName("joiner02", "pass02"));
        String info = SignInJobTest.call("https://app100.lumaphoto.example/service/member_s5/process.asp?mode=member_info_check&auto_login_id=joiner02", "");
        assertTrue(info, info.contains("\"user_email\":\"kim_lee-2+photo@mail.example\""));
    }

    /** The passwords typed to join and to change it go in the form the app posts, not in the address that its log shows;
     *  the account screen opened again shows the e-mail just changed. */
    @Test
    public void joinThenChangeAccount() throws Exception {
        AppHost.start(null);
        RegisterActivity join = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        JoinJobTest.fill(join, "joiner03", "pass03", "joiner03@mail.example", "Choi");
        join.findViewById(R.id.btnCreateMember).performClick();
        AppHost.settle(1500);
        SignInJobTest.signIn(SignInJobTest.home(), "joiner03", "pass03");
        // Built after the sign-in, the form holds the member's data (the check at the end reads
        // its e-mail back), so only the password and e-mail are changed.
        RegisterActivity account = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        account.editPassword.setText("pass04");
        account.editEmail.setText("choi03@mail.example");
        account.findViewById(R.id.btnCreateMember).performClick();
        AppHost.settle(1500);
        assertEquals("Choi", JoinJobTest.signedInName("joiner03", "pass04"));
        assertEquals("choi03@mail.example", Robolectric.buildActivity(RegisterActivity.class).setup().get().editEmail.getText().toString());
        // (?s) lets the dot match line breaks, so either password anywhere in a multi-line log
        // message fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.matches("(?s).*pass0[34].*"));
    }

    static String refusal(RegisterActivity join, String id, String password, String email, String name, String phone1, boolean agree) {
        JoinJobTest.fill(join, id, password, email, name);
        join.editPhone1.setText(phone1);
        ((CheckBox) join.findViewById(R.id.chkAgree)).setChecked(agree);
        join.findViewById(R.id.btnCreateMember).performClick();
        // Every refusal is expected to show an OkMessageDialog; its message field holds the text
        // the assertions compare.
        return ((OkMessageDialog) ShadowDialog.getLatestDialog()).message;
    }
}
