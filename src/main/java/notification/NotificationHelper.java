/*
 * Posts one notification per push message. It reads the title and body from the message's
 * notification part, creates the channel on Android 8 and later, and attaches a PendingIntent that
 * starts LogoActivity in a new task. Each call takes a fresh id from the clock, so earlier
 * notifications stay on screen.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.model.MessageData;
import fenralix.app.LogoActivity;
import fenralix.app.R;

/**
 * Shows a push message as a system notification with its title and body; tapping it opens the
 * app from its start screen.
 */
public final class NotificationHelper {
    public static final String CHANNEL_ID = "fenralix_push";

    private NotificationHelper() {
    }

    public static void showNotification(Context context, MessageData data) {
        app.model.Notification message = data.getNotification();
        // A message without a notification part gets a null title and body.
        String title = message == null ? null : message.getTitle();
        String body = message == null ? null : message.getBody();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // createNotificationChannel with an existing id does not add a second channel, so
            // repeating it for every message is fine.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent intent = new Intent(context, LogoActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so they all share one
        // PendingIntent. FLAG_IMMUTABLE is required when targeting API 31 or later.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pending);
        // Masking with 0x7fffffff keeps the low 31 bits, so the id is never negative. Two messages
        // in the same millisecond get the same id, and the second replaces the first.
        manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), builder.build());
    }
}
