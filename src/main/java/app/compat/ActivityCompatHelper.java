/*
 * Wraps Activity permission requests and version-specific Activity calls so callers have one entry
 * point across Android API levels. requestPermissionsCompat first rejects null or empty permission
 * names. On API 23 and above it lets the activity check the request code, then hands off to
 * Api23Impl. Below API 23 it posts a task to the main looper that reports the current grant state
 * through PermissionResultCallback. The nested Api16Impl, Api21Impl and Api23Impl classes each
 * forward to single Activity methods, grouped by the API level those methods need.
 */
package app.compat;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.TextAndTotals;
import android.text.TextUtils;

import androidx.fragment.app.ImageHelper;

import java.util.Arrays;

import androidx.core.content.ContextCompat;

public class ActivityCompatHelper extends ContextCompat {
   public static final int FLAG_NONE;

   static {
      FLAG_NONE = 0;
   }

   /**
    * Validation runs before anything else, so one bad entry blocks the whole request. For example
    * {"CAMERA", ""} fails on the second element, and the message prints the full array. On devices
    * below API 23, an activity that does not implement PermissionResultCallback gets no callback
    * at all.
    */
   public static void requestPermissionsCompat(final Activity activity, final String[] permissions, final int
           requestCode) {
      String[] permissionList = permissions;
      int count = permissions.length;

      for (int index = 0; index < count; ++index) {
         String permission = permissionList[index];
         if (TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException(ImageHelper.buildString(TextAndTotals.newBuilder("Permission request for " +
                    "permissions "), Arrays.toString(permissions), " must not contain null or empty " +
                    "values"));
         }
      }

      // Runtime permission requests exist only from API 23. The validator runs before the platform
      // call, so an activity can throw on a request code before the system sees it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         if (activity instanceof PermissionRequestCodeValidator) {
            ((PermissionRequestCodeValidator)activity).validateRequestPermissionsRequestCode
                    (requestCode);
         }

         Api23Impl.invokeRequestPermissions(activity, permissions, requestCode);
      } else if (activity instanceof PermissionResultCallback) {
         (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
               // This runs later on the main thread, after requestPermissionsCompat has returned.
               // Each slot holds the PackageManager.checkPermission code for the matching
               // permission, in the same order as permissions, so a denied permission reads
               // PERMISSION_DENIED.
               int[] grantResults = new int[permissions.length];
               PackageManager packageManager = activity.getPackageManager();
               String packageName = activity.getPackageName();
               int permissionCount = permissions.length;

               for (int i = 0; i < permissionCount; ++i) {
                  grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
               }

               ((PermissionResultCallback)activity).onRequestPermissionsResult(requestCode,
                       permissions, grantResults);
            }
         });
      }

   }

   /**
    * An activity may implement this to vet request codes. It is called only on API 23 and above,
    * right before the platform request.
    */
   public interface PermissionRequestCodeValidator {
      void validateRequestPermissionsRequestCode(int requestCode);
   }

   /**
    * Receives the results built locally on devices below API 23. The arrays are the caller's
    * permissions and the matching checkPermission codes.
    */
   public interface PermissionResultCallback {
      void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
   }

   /**
    * Forwarders for Activity methods available since API 16.
    */
   public static class Api16Impl {
      public static void finishAffinityCompat(Activity activity) {
         activity.finishAffinity();
      }

      public static void startActivityForResultCompat(Activity activity, Intent intent, int requestCode,
                                               Bundle options) {
         activity.startActivityForResult(intent, requestCode, options);
      }

      public static void startIntentSenderForResultCompat(Activity activity, IntentSender intent, int requestCode,
                                                   Intent fillInIntent, int flagsMask, int flagsValues,
                                                   int extraFlags, Bundle options) throws IntentSender.SendIntentException {
         activity.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask,
                 flagsValues, extraFlags, options);
      }
   }

   /**
    * Forwarders for the activity and shared-element transition methods added in API 21.
    */
   public static class Api21Impl {
      public static void finishAfterTransitionCompat(Activity activity) {
         activity.finishAfterTransition();
      }

      public static void postponeEnterTransitionCompat(Activity activity) {
         activity.postponeEnterTransition();
      }

      public static void setEnterCallback(Activity activity, SharedElementCallback callback) {
         activity.setEnterSharedElementCallback(callback);
      }

      public static void setExitCallback(Activity activity, SharedElementCallback callback) {
         activity.setExitSharedElementCallback(callback);
      }

      public static void startPostponedEnterCompat(Activity activity) {
         activity.startPostponedEnterTransition();
      }
   }

   /**
    * notifySharedElementsReady takes Object and casts it, so any argument that is not an
    * OnSharedElementsReadyListener throws ClassCastException.
    */
   public static class Api23Impl {
      public static void notifySharedElementsReady(Object result) {
         ((SharedElementCallback.OnSharedElementsReadyListener)result).onSharedElementsReady();
      }

      public static void invokeRequestPermissions(Activity activity, String[] permissions, int requestCode) {
         activity.requestPermissions(permissions, requestCode);
      }

      public static boolean shouldShowRationale(Activity activity, String permission) {
         return activity.shouldShowRequestPermissionRationale(permission);
      }
   }
}
