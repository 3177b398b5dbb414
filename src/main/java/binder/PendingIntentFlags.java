package binder;

import android.os.Build;

/**
 * Holds a flag value that depends on the platform version.
 */
public final class PendingIntentFlags {
  /**
   * 67108864 on API level 23 and higher, 0 below.
   */
  public static final int MUTABLE_FLAG =
          Build.VERSION.SDK_INT >= 23 ? 1 << 26 : 0;
}
