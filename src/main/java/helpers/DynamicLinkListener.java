/*
 * Success callback of a Firebase Dynamic Links lookup. It holds no state, so one shared INSTANCE
 * serves every caller.
 */
package helpers;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

/** Logs the deep link the app was opened with; there is none when the app is opened normally. */
public final class DynamicLinkListener implements OnSuccessListener<PendingDynamicLinkData> {
    public static final DynamicLinkListener INSTANCE = new DynamicLinkListener();

    private DynamicLinkListener() {
    }

    @Override
    public void onSuccess(PendingDynamicLinkData data) {
        // Both checks are needed: the data is null when no link is pending, and a link can also be
        // absent from the data.
        if (data != null && data.getLink() != null) {
            Log.d("LOGO_ACTIVITY+TAG", "dynamic link: " + data.getLink());
        }
    }
}
