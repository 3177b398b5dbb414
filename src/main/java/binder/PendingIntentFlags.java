package binder;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Holds a flag value that depends on the platform version.
 */
public final class PendingIntentFlags {
  /**
   * PendingIntent.FLAG_IMMUTABLE on API level 23 and higher, 0 below.
   */
  public static final int IMMUTABLE_FLAG =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
}
