/*
 * Receives Firebase Cloud Messaging pushes and keeps the device's registration token. For each
 * push, onMessageReceived first checks an on/off flag in the "fenralix_photo" preferences. It then
 * parses the data payload into MessageData. A type "1" push is stored as a row in the FCM_MESSAGE
 * table, and a local broadcast tells listeners to refresh. If any step of that path throws, the
 * catch block builds a notification from the push's own title and body instead. onNewToken writes
 * the token into the same preferences file under "gcm_reg_id".
 */
package fenralix.app.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import util.ContentValuesHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import broadcast.LocalBroadcastHelper;

import app.model.Notification;
import app.model.MessageData;

import app.cart.CartStore;

import notification.NotificationHelper;

public class FcmIDService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The same preferences file and name are used by onNewToken. A missing flag counts as on,
        // so pushes are shown until the user turns them off.
        SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        boolean pushOnOff = prefs.getBoolean("pushNotificationFlag", true); //true 는 디폴트
        if (!pushOnOff) return;

        try{
            Gson gson = new Gson();
            // Gson parses the string form of the data map. A parse failure, or a null anywhere in
            // the getNotification().getData().getType() chain, throws into the outer catch, which
            // falls back to the notification payload.
            String rawData = remoteMessage.getData().toString();
            MessageData pushMsgData = gson.fromJson(rawData, MessageData.class);

            if(pushMsgData.getNotification().getData().getType().equals("1"))
            {
                CartStore.DbHelper mDbHelper = new CartStore.DbHelper(this);
                SQLiteDatabase db = mDbHelper.getWritableDatabase();

                db.enableWriteAheadLogging();

                String jsonData = remoteMessage.getData().toString();
                String messageId = remoteMessage.getMessageId();

                //DB에 데이터 저장
                try {
                    ContentValues values = new ContentValues();
                    // Each row pairs the push's message id with the same data string that was
                    // parsed above.
                    values.put("id", messageId);
                    values.put("message_data", jsonData);
                    long rowNum = db.insert("FCM_MESSAGE", null, values);
                } catch( Exception e){
                    e.printStackTrace();
                }

                mDbHelper.close();

                // Receivers registered through LocalBroadcastHelper for APP_MESSAGE_BROADCAST get
                // refresh_data=true after the row has been written.
                Intent intent = new Intent("APP_MESSAGE_BROADCAST");
                intent.putExtra("refresh_data", true);
                LocalBroadcastHelper.getInstance(this).sendBroadcast(intent);
            }

            // Notifications are only shown on API 23 (M) and above. Older devices still get the
            // stored row and the broadcast.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationHelper.showNotification(this, pushMsgData);
            }
        } catch (Exception e){
            // A push with neither parseable data nor a notification payload is dropped silently.
            if (remoteMessage.getNotification() == null) return;
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();

            //메세지 데이터 재구성
            MessageData msgData = new MessageData();
            // This wraps the payload's title and body in a fresh MessageData, so
            // NotificationHelper receives the same shape as on the parsed path.
            Notification message = new Notification(null, null, null, 7);
            message.setTitle(title);
            message.setBody(body);
            msgData.setNotification(message);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationHelper.showNotification(this, msgData);
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        ContentValuesHelper.log("Refreshed token: ", s, "photoapp GcmMessageHandler");

        // A null or empty token leaves the previously stored one in place.
        if (s != null && !s.isEmpty()) {
            String token = s;

            SharedPreferences.Editor editor = getSharedPreferences(
                    "fenralix_photo", Context.MODE_PRIVATE).edit();

            editor.putString("gcm_reg_id",
                    token);
            editor.commit();
        }
    }
}
