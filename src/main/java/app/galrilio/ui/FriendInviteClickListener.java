/*
 * Opens the event page in the in-app web view when tapped, adding login, SNS and friend-invitation
 * values read from the app's private preferences to the event URL.
 */
package app.galrilio.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import app.text.TextFormatter;
import util.PathUtil;
import app.network.StringUtils;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.GalriLioDesignSelectActivity;
import app.render.AppUtils;

public class FriendInviteClickListener implements View.OnClickListener {
    public final GalriLioDesignSelectActivity activity;

    public FriendInviteClickListener(GalriLioDesignSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        SharedPreferences pref = activity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        String url = activity.priceSettings.eventUrl;
        // The query continues with & when the event URL already holds a ?, and starts with ?
        // otherwise.
        String separator = (url.contains("?") ? "&" : "?");
        String base = PathUtil.join(separator, "login_id=");
        // Logged-in users and guests (guest set to "1") get autologin_userid added through
        // TextFormatter.appendPreference; everyone else keeps the base part.
        String autoLogin = pref.getBoolean("loginstatus", false)
                || pref.getString("guest", "0").equals("1")
                ? TextFormatter.appendPreference(pref, "autologin_userid", "", StringUtils.newBuilder(base, ""))
                : base;
        // Adds sns_site, sns_id, sns_key and frkey in that order after the login part, each paired
        // with the preference of the matching key.
        String frkey = TextFormatter.appendPreference(pref, "friend_invitation", "", StringUtils.newBuilder(TextFormatter.appendPreference(pref, "user_sns_key", "", StringUtils.newBuilder(TextFormatter.appendPreference(pref, "user_sns_id", "", StringUtils.newBuilder(TextFormatter.appendPreference(pref, "user_sns_site", "", StringUtils.newBuilder(autoLogin, "&sns_site=")), "&sns_id=")), "&sns_key=")), "&frkey="));
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("TITLE", "이벤트");
        AppUtils.getServerUrl(activity);
        intent.putExtra("URL", "https://app100.example/" + activity.priceSettings.eventUrl + frkey);
        activity.startActivity(intent);
    }
}
