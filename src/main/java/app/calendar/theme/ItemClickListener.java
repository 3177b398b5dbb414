/*
 * One listener instance can serve every tile, since it reads the tile index from the tag at click
 * time. Both branches end the same way: the chosen activity starts with request code 11 and a fade
 * transition, carrying the calendar as the CALENDAR extra.
 */
package app.calendar.theme;

import android.content.Intent;
import android.view.View;

import app.cart.CartStore;
import app.model.AppSettings;
import app.model.BookmarkStore;
import fenralix.app.calendar.CalPhotoSelectMainActivity;
import fenralix.app.calendar.CalendarCoverActivity;
import fenralix.app.calendar.CalendarSelectSmallActivity;

/**
 * Tile click on the small calendar board. The view's tag is the tile index: a saved calendar
 * below calendars.size() opens its cover; the two add tiles after it start a new standard (11)
 * or mini (33) calendar with photo selection, set up as CalendarSelectLargeActivity sets up its
 * new calendar.
 */
public class ItemClickListener implements View.OnClickListener {
    public final CalendarSelectSmallActivity activity;

    public ItemClickListener(CalendarSelectSmallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        int index = (Integer) view.getTag();
        Intent intent;
        // Example: with 3 saved calendars, tags 0 to 2 open covers, tag 3 starts a standard
        // calendar and tag 4 a mini one.
        if (index < activity.calendars.size()) {
            intent = new Intent(activity, CalendarCoverActivity.class);
            // The full record is loaded from the store by lastModified, and the database is closed
            // right after the read.
            CartStore store = new CartStore(activity);
            store.open();
            AppSettings calendar = store.loadPhotoBook(activity.calendars.get(index).lastModified);
            store.db.close();
            intent.putExtra("CALENDAR", calendar);
        } else {
            intent = new Intent(activity, CalPhotoSelectMainActivity.class);
            AppSettings calendar = new AppSettings();
            boolean standard = index == activity.calendars.size();
            calendar.version = standard ? 11 : 33;
            calendar.orientation = 16;
            // the bundled theme of each kind (see CalendarTheme.isBundledTheme)
            calendar.folder = standard ? "sd_app_animal" : "mn_app_simple";
            calendar.defaultStep = 10;
            intent.putExtra("CALENDAR", calendar);
            // Clears the shared static bookmark list before a new calendar starts; opening a saved
            // calendar leaves it untouched.
            BookmarkStore.bookmarks.clear();
        }
        activity.startActivityForResult(intent, 11);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
