/*
 * Opens the notices screen from the home screen's drawer entry and waits for the board to load. It
 * checks the row count and the first title, then taps that title to expand the notice's text, and
 * checks that the more button stays hidden.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class NoticeJobTest {

    /** The drawer's notices list the shop's board; a notice's title opens its text. */
    @Test
    public void noticesListAndOpen() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        home.findViewById(R.id.p1_Notice).performClick();
        NoticeActivity notices = AppHost.follow(2000);
        AppHost.settle(1500);
        // The list shows exactly three notice rows after loading.
        assertEquals(3, notices.listLayout.getChildCount());
        View first = notices.listLayout.getChildAt(0);
        assertEquals("[안내] 배송 안내", ((TextView) first.findViewById(R.id.txtNoticeTitle)).getText().toString());
        // The click goes to the title's layout, not to the title text, and expands the same row in
        // place.
        first.findViewById(R.id.layoutNoticeTitle).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.layoutNoticeContent).getVisibility());
        assertEquals(View.GONE, notices.btnMore.getVisibility());
    }
}
