/*
 * Maps a duration in milliseconds onto Android's two toast lengths; exactly 2000 still counts as
 * short.
 */
package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts with a duration given in milliseconds: Android offers only its short and long lengths,
 * so anything over two seconds is shown long.
 */
public final class ToastHelper {

    /** The duration a toast gets when none is given. */
    public static final int defaultDuration = Toast.LENGTH_SHORT;

    private ToastHelper() {
    }

    public static Toast makeText(Context context, CharSequence text, int durationMillis) {
        return Toast.makeText(context, text, durationMillis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static Toast makeToast(Context context, CharSequence text, int durationMillis) {
        return makeText(context, text, durationMillis);
    }
}
