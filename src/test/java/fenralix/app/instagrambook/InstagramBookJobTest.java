package fenralix.app.instagrambook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.newphotobook.PhotoBookJobTest;

@RunWith(AppRunner.class)
@Config(shadows = AppHost.SpinnerAsOnDevice.class)
public class InstagramBookJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The book's photos come from Instagram: the job reaches the sign-in, whose stand-in signs nobody in. */
    @Test
    public void instagramBookReachesTheSignIn() throws Exception {
        AppHost.clockToToday();
        AppHost.start(PhotoBookJobTest.photos(temp.newFolder("photos"), 1));
        MainHomeActivity home = PhotoBookJobTest.home();
        home.new WebAppBridge().getClickData("instagram_make_hard_8x6");
        InstagramBookThemeMainActivity themes = AppHost.follow(2000);
        AppHost.settle(2000);
        assertEquals(1, themes._listView.getAdapter().getCount());
        View row = themes._listView.getAdapter().getView(0, null, themes._listView);
        row.findViewById(R.id.btnTheme).performClick();
        AppHost.settle(3000);
        row = themes._listView.getAdapter().getView(0, null, themes._listView);
        row.findViewById(R.id.btnTheme).performClick();
        InstagramBookOptionSelectActivity option = AppHost.follow(2000);
        // the period of the photos: from 1 January 2012 to 1 January of this year, picked in the date lists
        pick(option, R.id.txtStartYear, 0);
        pick(option, R.id.txtStartMonth, 0);
        pick(option, R.id.txtStartDay, 0);
        pick(option, R.id.txtEndYear, -1);
        pick(option, R.id.txtEndMonth, 0);
        pick(option, R.id.txtEndDay, 0);
        option.findViewById(R.id.btnMake).performClick();
        Intent signIn = AppHost.nextStarted(2000);
        assertEquals(InstagramLoginActivity.class.getName(), signIn.getComponent().getClassName());
        Activity login = AppHost.open(signIn);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        shadowOf(option).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        // not signed in: the option screen stays, no photo screen starts
        assertNull(AppHost.nextStarted(500));
        assertFalse(option.isFinishing());
        assertEquals("2012.01.01", option.startDate);
    }

    /** Taps a date field and picks an item of its list (-1: the last). */
    private static void pick(Activity screen, int field, int item) {
        screen.findViewById(field).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(item < 0 ? list.getListView().getCount() - 1 : item);
    }
}
