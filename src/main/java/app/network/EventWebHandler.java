/*
 * On any message, opens the in-app web view on the event page. It builds the event URL from stored
 * preferences in this order: invitation key, a login id when signed in, the app version, then the
 * social sign-in site, id and key. It then starts the screen for a result with no transition
 * animation.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import fenralix.app.MainHomeActivity;
import fenralix.app.WebViewActivity;

import app.render.AppUtils;
import app.render.StoragePaths;
import app.text.TextFormatter;

public class EventWebHandler extends Handler {
    public final MainHomeActivity activity;

    public EventWebHandler(MainHomeActivity mainHomeActivity) {
        this.activity = mainHomeActivity;
    }

    @Override
    public void handleMessage(Message message) {
        SharedPreferences sharedPreferences = this.activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        Intent intent = new Intent(this.activity, WebViewActivity.class);
        intent.putExtra("TITLE", "이벤트");
        AppUtils.getServerUrl(this.activity);
        // Each appendPreference call gets a preference key, an empty-string default and the
        // builder holding the URL so far.
        String url = TextFormatter.appendPreference(sharedPreferences, "friend_invitation", "", new StringBuilder().append("https://app.shop.example//include/class/deep.link.asp?go_activity=event").append("&frkey="));
        // login_id is added only when the user is logged in or marked as guest, and a non-empty
        // autologin_userid is saved; otherwise it is left out entirely.
        if ((sharedPreferences.getBoolean("loginstatus", false) || sharedPreferences.getString("guest", "0").equals("1")) && !sharedPreferences.getString("autologin_userid", "").equals("")) {
            url = TextFormatter.appendPreference(sharedPreferences, "autologin_userid", "", StringUtils.newBuilder(url, "&login_id="));
        }
        // Read from the inside out: version comes first, with the value of StoragePaths.tempPath,
        // then sns_site, sns_id and sns_key, each added through the same helper.
        intent.putExtra("URL", TextFormatter.appendPreference(sharedPreferences, "user_sns_key", "", StringUtils.newBuilder(TextFormatter.appendPreference(sharedPreferences, "user_sns_id", "", StringUtils.newBuilder(TextFormatter.appendPreference(sharedPreferences, "user_sns_site", "", StringUtils.newBuilder(StringUtils.newBuilder(url, "&version=") + StoragePaths.tempPath, "&sns_site=")), "&sns_id=")), "&sns_key=")));
        intent.putExtra("ISROOT", true);
        intent.putExtra("GOACTIVITY", true);
        // The activity gets its result back under request code 1, and the zero transitions make
        // the switch instant.
        this.activity.startActivityForResult(intent, 1);
        this.activity.overridePendingTransition(0, 0);
    }
}
