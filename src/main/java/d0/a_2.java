package d0;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Context helpers under the short name the print option screen calls: b() reads a colour resource.
 */
public class a_2 {
    public static int b(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
