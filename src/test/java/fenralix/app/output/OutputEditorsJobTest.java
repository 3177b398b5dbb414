package fenralix.app.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.galrilio.GalriLioSteps;

/** The output's change dialogs (app.layoutchange), opened from the slogan's edit screen as a person opens them. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutputEditorsJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** slogan_make_12x3.5 to its edit screen: a design, two photos picked in the device's picker. */
    private OutputEditActivity edit() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 2);
        home.new WebAppBridge().getClickData("slogan_make_12x3.5");
        Activity select = AppHost.follow(2000);
        AppHost.settle(3000);
        GalriLioSteps.frame();
        ((ListView) select.findViewById(R.id.layoutList)).getChildAt(0).findViewById(R.id.btnTheme).performClick();
        AppHost.follow(2000);
        AppHost.settle(3000);
        Activity pick = AppHost.follow(20000);
        Intent chooser = AppHost.nextStarted(2000);
        ClipData photos = ClipData.newRawUri("", Uri.parse("content://media/external/images/media/1"));
        photos.addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/2")));
        Intent picked = new Intent();
        picked.setClipData(photos);
        Shadows.shadowOf(pick).receiveResult(chooser, Activity.RESULT_OK, picked);
        AppHost.settle(2000);
        AppHost.follow(5000);
        AppHost.settle(4000);
        OutputEditActivity edit = AppHost.follow(20000);
        AppHost.settle(2000);
        return edit;
    }

    /** Opens a change dialog from its menu entry and taps the second of the thumbnails it lists. */
    private static void changeTo2nd(OutputEditActivity edit, int entry) throws Exception {
        edit.findViewById(entry).performClick();
        AppHost.settle(3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> thumbs = thumbnails(dialog.findViewById(R.id.layoutList), new ArrayList<>());
        assertEquals(2, thumbs.size());
        thumbs.get(1).performClick();
        AppHost.settle(3000);
        assertFalse(dialog.isShowing());
    }

    private static List<View> thumbnails(View view, List<View> found) {
        if (view.hasOnClickListeners()) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) thumbnails(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void layoutChangeGivesThePageTheChosenLayoutsFrames() throws Exception {
        OutputEditActivity edit = edit();
        assertEquals(1, edit.pages.get(edit.currentPage).frames.size());
        changeTo2nd(edit, R.id.layoutLayoutChange);
        OutputBookPage page = edit.pages.get(edit.currentPage);
        assertEquals("basic_layout2.xml", page.subtitle);
        assertEquals(2, page.frames.size());
    }

    @Test
    public void backgroundChangeGivesThePageTheChosenBackground() throws Exception {
        OutputEditActivity edit = edit();
        changeTo2nd(edit, R.id.layoutBackgroundChange);
        OutputBookPage page = edit.pages.get(edit.currentPage);
        assertEquals("basic_bg2.xml", page.name);
        assertEquals(1, page.frames.size());
    }
}
