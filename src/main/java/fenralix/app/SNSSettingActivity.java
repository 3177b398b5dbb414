/*
 * Shows the signed-in account and a single push-notification checkbox. Both values come from the
 * "fenralix_photo" preferences in onCreate. Each toggle writes the flag and sends a local
 * broadcast; the back button only closes the screen.
 */
package fenralix.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The notification settings that the home menu and the message box open: push messages on or off
 * (pushNotificationFlag in the "fenralix_photo" preferences, which the log-in check and the alarm
 * check send to the server as gcm_flag). A change is announced with "APP_MESSAGE_BROADCAST" and
 * change_notifi_setting, so an open message box shows or hides its prompt.
 */
public class SNSSettingActivity extends FenralixBaseActivity implements View.OnClickListener {

    public CheckBox pushCheck;
    public SharedPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_setting);

        pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        findViewById(R.id.btnBack).setOnClickListener(this);

        // The account the app is signed in with, by its SNS site (empty for an e-mail account).
        String site = pref.getString("user_sns_site", "");
        // An SNS account shows the site before the id, e.g. site "X" and id "abc" give "X abc"; an
        // e-mail account shows the id alone.
        String userId = pref.getString("autologin_userid", "");
        ((TextView) findViewById(R.id.txtSnsAccount)).setText(site.isEmpty() ? userId : site + " " + userId);

        pushCheck = findViewById(R.id.chkPush);
        // Unchecked when the flag was never written.
        pushCheck.setChecked(pref.getBoolean("pushNotificationFlag", false));
        // Registered after setChecked, so the initial state neither writes the preference nor
        // broadcasts.
        pushCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() saves in the background, but the in-memory value changes at once, so
                // later reads in the app already see it.
                pref.edit().putBoolean("pushNotificationFlag", isChecked).apply();
                Intent intent = new Intent("APP_MESSAGE_BROADCAST");
                intent.putExtra("change_notifi_setting", true);
                // LocalBroadcastManager delivers only to receivers registered in this app's
                // process.
                LocalBroadcastManager.getInstance(SNSSettingActivity.this).sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
