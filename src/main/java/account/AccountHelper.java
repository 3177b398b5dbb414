/*
 * Reads three stored SNS values from private preferences and joins them into one query-string
 * fragment that callers append to their request URLs.
 */
package account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in account's SNS keys as a query tail ("&sns_site=..&sns_id=..&sns_key=.."), read from the
 * "fenralix_photo" preferences the sign-in screens write; appended after "&user_id=" in basket queries.
 */
public class AccountHelper {

    public static String getKey(Context context) {
        SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        // Each value falls back to empty when unset, so the tail always carries all three
        // parameters, even with no signed-in account.
        return "&sns_site=" + pref.getString("user_sns_site", "")
                + "&sns_id=" + pref.getString("user_sns_id", "")
                + "&sns_key=" + pref.getString("user_sns_key", "");
    }
}
