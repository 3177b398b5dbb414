package fenralix.app.photobook;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.newphotobook.PhotoBookJobTest;

@RunWith(AppRunner.class)
@Config(shadows = PhotoBookJobTest.SelectionShadow.class)
public class OldPhotoBookJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The shop's web page (here the events page) asks for a photo book: the theme list of its size. */
    @Test
    public void oldPhotoBookFromTheWebPage() throws Exception {
        AppHost.start(PhotoBookJobTest.photos(temp.newFolder("photos"), 30));
        MainHomeActivity home = PhotoBookJobTest.home();
        home.new WebAppBridge().getClickData("event_list");
        WebViewActivity web = AppHost.follow(2000);
        web.new JsBridge().getClickData("book_make_hard_8x8");
        PhotoBookThemeMainActivity themes = AppHost.follow(2000);
        AppHost.settle(3000);
        assertEquals(1, themes.themesByCategory.get(0).size());
        assertEquals("simple", themes.themesByCategory.get(0).get(0).suffix);
        View row = themes.themeListView.getAdapter().getView(0, null, themes.themeListView);
        row.findViewById(R.id.btnTheme).performClick();
        AppHost.settle(5000);
        row = themes.themeListView.getAdapter().getView(0, null, themes.themeListView);
        row.findViewById(R.id.btnTheme).performClick();
        // the theme downloaded and chosen: its photos are picked next (20 for its pages)
        PhotoSelectMainActivity pick = AppHost.follow(5000);
        AppHost.settle(1000);
        assertEquals(20, pick.maxSelect);
    }
}
