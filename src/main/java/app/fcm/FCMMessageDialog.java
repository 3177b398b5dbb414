/*
 * Bottom-sheet dialog that lists push messages stored in the FCM_MESSAGE table and lets the user
 * delete them, open their links and turn notifications on. The constructor sets up lazy CartStore
 * and PromotionAdapter instances. onCreate sizes the window, binds views and listeners, opens the
 * database, loads messages and registers a local broadcast receiver; onDetachedFromWindow
 * unregisters that receiver and closes the database. The listener classes reach back into the view
 * and preference fields set in onCreate, so none of them may run before it. loadMessages is the
 * one path that refills the list from the table.
 */
package app.fcm;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import app.cart.CartStore;

import com.google.gson.Gson;

import java.util.ArrayList;


import app.model.MessageData;

import promotion.ui.PromotionAdapter;

import fenralix.app.R;

import app.galrilio.ui.DialogClickListener;


public final class FCMMessageDialog extends Dialog {

    public static final int DEFAULT_VALUE;
    /**
     * Created and registered in onCreate; onDetachedFromWindow unregisters the same instance, so
     * it must not be replaced in between.
     */
    public BroadcastReceiver mMessageReceiver;
    /**
     * The "fenralix_photo" private preferences, assigned in onCreate; AcceptClickListener writes
     * pushNotificationFlag through it and the receiver reads it back.
     */
    public SharedPreferences sharedPreferences;
    public RecyclerView promotionRecyclerView;
    public RecyclerView messageRecyclerView;
    public LinearLayout notificationLayout;
    public ConstraintLayout emptyMesageLayout;
    /**
     * Lazy holders behind getAdapter and getDbHelper; Kotlin's default lazy creates each value
     * once, on first access, under a lock.
     */
    public final kotlin.Lazy adapter$delegate;
    public final kotlin.Lazy dbHelper$delegate;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Reads every row of FCM_MESSAGE, turns each message_data JSON string into a MessageData with
     * its row id and is_read value, shows the empty layout when there are none, replaces the
     * adapter's items and finally marks every row read. Requires the database opened in onCreate.
     */
    public final void loadMessages() {
        CartStore cartStore = getDbHelper();
        ArrayList list = new ArrayList<>();
        Cursor cursor = cartStore.db.query("FCM_MESSAGE", new String[]{"id", "message_data", "is_read"}, null, null, null, null, null);
        // A null or empty cursor yields an empty list; both branches close a non-null cursor.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                MessageData item = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("message_data")), MessageData.class);
                item.setMessageId(cursor.getString(cursor.getColumnIndex("id")));
                // is_read is copied before the UPDATE below, so messages that were unread before
                // this load still show as unread in this pass.
                item.isRead = cursor.getInt(cursor.getColumnIndex("is_read"));
                list.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        java.util.List messages = new java.util.ArrayList<>(list);
        if (messages.size() == 0) {
            emptyMesageLayout.setVisibility(View.VISIBLE);
        } else {
            emptyMesageLayout.setVisibility(View.GONE);
        }
        PromotionAdapter promotionAdapter = getAdapter();
        promotionAdapter.items.clear();
        promotionAdapter.items.addAll(messages);
        promotionAdapter.notifyDataSetChanged();
        // Runs after the list is built; the next load, for example from a refresh_data broadcast,
        // returns every current row with is_read 1.
        getDbHelper().db.execSQL("UPDATE FCM_MESSAGE SET is_read = 1");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            WindowManager windowManager = window.getWindowManager();
            int windowDefault = FCMMessageDialog.DEFAULT_VALUE;
            int height;
            // On API 30 and later the usable height is the window bounds minus system-bar insets,
            // e.g. 2400 - 100 top - 50 bottom = 2250; older releases take the display's
            // heightPixels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics currentWindowMetrics = windowManager.getCurrentWindowMetrics();
                Insets insetsIgnoringVisibility = currentWindowMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                height = currentWindowMetrics.getBounds().height() - insetsIgnoringVisibility.top
                        - insetsIgnoringVisibility.bottom;
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                height = metrics.heightPixels;
            }
            // Integer math multiplies before dividing: 2250 * 5 / 6 = 1875 px, five sixths of the
            // usable height.
            layoutParams.height = height * 5 / 6;
            // Anchors the sheet to the bottom edge.
            layoutParams.gravity = Gravity.BOTTOM;
            window.setAttributes(layoutParams);
            setContentView(R.layout.dlg_fcm_message);
        }
        SharedPreferences sharedPreferences2 = getContext().getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        this.sharedPreferences = sharedPreferences2;
        // Opens the database before loadMessages and the swipe and delete listeners use
        // CartStore.db; it is closed in onDetachedFromWindow.
        getDbHelper().open();
        this.promotionRecyclerView = findViewById(R.id.rcv_fcm_promotion);
        this.messageRecyclerView = findViewById(R.id.rcv_fcm_message);
        this.notificationLayout = findViewById(R.id.notification_layout);
        this.emptyMesageLayout = findViewById(R.id.empty_mesage_layout);
        // swipe left or right to delete a message
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(this, 12));
        // Swiping is attached only to the promotion list, which is also the only list given the
        // adapter here.
        itemTouchHelper.attachToRecyclerView(promotionRecyclerView);
        RecyclerView recyclerView = this.promotionRecyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerView recyclerView2 = this.promotionRecyclerView;
        recyclerView2.setAdapter(getAdapter());
        SharedPreferences sharedPreferences3 = this.sharedPreferences;
        // The prompt to enable notifications shows only while pushNotificationFlag is false or
        // unset.
        if (sharedPreferences3.getBoolean("pushNotificationFlag", false)) {
            LinearLayout linearLayout = this.notificationLayout;
            linearLayout.setVisibility(View.GONE);
        } else {
            LinearLayout linearLayout2 = this.notificationLayout;
            linearLayout2.setVisibility(View.VISIBLE);
        }
        ((ImageView) findViewById(R.id.iv_close)).setOnClickListener(new DialogClickListener(this, 1));
        LinearLayout linearLayout3 = findViewById(R.id.promotion_view);
        linearLayout3.setOnClickListener(new PromotionClickListener(linearLayout3, this));
        LinearLayout linearLayout4 = findViewById(R.id.message_view);
        linearLayout4.setOnClickListener(new MessageClickListener(linearLayout4, this));
        ((TextView) findViewById(R.id.tv_accept_notice)).setOnClickListener(new AcceptClickListener(this));
        ((TextView) findViewById(R.id.tv_reject_notice)).setOnClickListener(new RejectClickListener(this));
        ((TextView) findViewById(R.id.tv_delete_all_message)).setOnClickListener(new DeleteAllClickListener(this));
        TextView settingButton = findViewById(R.id.tv_setting_notice);
        settingButton.setOnClickListener(new SettingClickListener(settingButton));
        // Loaded after the adapter is attached and the empty layout is found, since loadMessages
        // uses both.
        loadMessages();
        this.mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The two extras are independent; one intent can both reload the list and
                // re-evaluate the prompt.
                boolean refreshData = intent.getBooleanExtra("refresh_data", false);
                boolean changeNotificationSetting = intent.getBooleanExtra("change_notifi_setting", false);
                if (refreshData) {
                    FCMMessageDialog.this.loadMessages();
                }
                if (changeNotificationSetting) {
                    SharedPreferences preferences = FCMMessageDialog.this.sharedPreferences;
                    if (preferences.getBoolean("pushNotificationFlag", false)) {
                        LinearLayout layout = FCMMessageDialog.this.notificationLayout;
                        layout.setVisibility(View.GONE);
                    } else {
                        LinearLayout layout = FCMMessageDialog.this.notificationLayout;
                        layout.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        // Registered with LocalBroadcastManager, so only APP_MESSAGE_BROADCAST intents sent
        // through the same local manager in this process reach the receiver.
        androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext());
        BroadcastReceiver broadcastReceiver = this.mMessageReceiver;
        broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("APP_MESSAGE_BROADCAST"));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext());
        BroadcastReceiver broadcastReceiver = this.mMessageReceiver;
        broadcastManager.unregisterReceiver(broadcastReceiver);
        // Closes the helper that onCreate opened; after this the dialog's CartStore must not be
        // queried.
        getDbHelper().dbHelper.close();
    }

    public FCMMessageDialog(Context context) {
        super(context, R.style.HalfScreenDialog);
        final class AdapterFactory extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
            @Override
            public Object invoke() {
                return new PromotionAdapter(new WebViewLauncher(FCMMessageDialog.this));
            }

            public AdapterFactory() {
                super(0);
            }
        }

        // Neither value is built here: the adapter appears on the first getAdapter call in
        // onCreate, and its WebViewLauncher routes item button taps to the dialog's Context.
        this.adapter$delegate = kotlin.LazyKt.lazy(new AdapterFactory());
        this.dbHelper$delegate = kotlin.LazyKt.lazy(new DbHelperFactory(context));
    }

    public final CartStore getDbHelper() {
        return (CartStore) dbHelper$delegate.getValue();
    }

    public final PromotionAdapter getAdapter() {
        return (PromotionAdapter) adapter$delegate.getValue();
    }
}
