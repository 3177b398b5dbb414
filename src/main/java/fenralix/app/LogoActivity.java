/*
 * Runs the launch screen: it plays a sized splash GIF over a percentage progress bar, stores
 * deep-link parameters, walks a chain of runtime-permission requests and then prepares the app
 * before moving on. Once permissions are settled, initAppSetup sets up storage paths and a device
 * id and asks for a push token; a failed token request starts PushRegisterTask. When its server
 * call returns, PushRegisterTask starts ResourceLoadTask and FontSyncTask. ResourceLoadTask
 * creates folders and tables, downloads catalogs and calls loadStartInformation, which saves
 * prices and applies the version rules. The progress fields are shared by several handlers and
 * tasks, and navigationHandler polls navigationReady before opening the home or event screen.
 */
package fenralix.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;

import analytics.AnalyticsTracker;

import design.DesignUtil;

import app.printsquare.ArrayListFactory;
import app.catalog3.CaseCatalog;
import app.catalog3.CydaVanManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.igaworks.v2.core.AdBrixRm;
import com.kakao.ad.tracker.KakaoAdTracker;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.cart.CalendarThemeDb;
import app.cart.CartStore;
import app.cart.FontDb;
import app.cart.FontNewDb;
import app.cart.FrameDb;
import app.cart.InstagramBookDb;
import app.cart.LayoutDbAdapter;
import app.cart.LibraryLikeDb;
import app.cart.CydaVoThemeDbAdapter;
import app.cart.PhotoSelectedDbAdapter;
import app.cart.StickerDbAdapter;
import app.cart.ThemeDbAdapter;

import ui.DesignListLoader;

import app.upload.ForceUpdateDialog;
import app.upload.OkMessageDialog;
import app.upload.PermissionDialog;

import fcm.TokenResultListener;


import util.ContentValuesHelper;
import helpers.DynamicLinkListener;

import http.RequestParam;

import app.photo.PhotoService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import app.model.BookmarkStore;
import app.model.Settings;

import http.HttpParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.partition.download.PartitionLoader;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import app.polaroid.PolaroidUtils;

import app.sticker.ui.ProductConfigLoader;

import app.design.MagnetConfigLoader;

import fenralix.app.photobook.PhotoBookRegistry;
import fenralix.app.photoprint.PhotoGalleryActivity;
import fenralix.app.worker.SendCartInfoWorker;

import push.TokenCompleteListener;

import app.printsquare.PrintSquareUtils;

import app.network.LogoAdsPrefsSaver;
import app.network.LogoOptimizeToastTask;
import app.network.LogoReadyListener;

import app.config.ConfigLoader;

import toast.ToastHelper;

import wallet.WalletXml;

import app.xbanner.XbannerUtils;

/**
 * Launch activity whose fields carry the start-up state between callbacks. The handlers below run
 * on the main looper, the AsyncTask callbacks run on the main thread, and loadStartInformation
 * runs inside a background doInBackground.
 */
public class LogoActivity extends PhotoGalleryActivity {

    /**
     * Redrawn only by progressHandler, from the current value of progress.
     */
    public ProgressBar progressBar;
    /**
     * Shows progress followed by a percent sign, for example "45%", and is written by
     * progressHandler together with the bar.
     */
    public TextView percentText;
    /**
     * Starts true. applyVersionInfo clears it when the server's force_update version is strictly
     * newer than the installed version name, and ResourceLoadTask.onPostExecute then shows the
     * forced-update dialog instead of continuing.
     */
    public boolean updateNotRequired = true;
    /**
     * Set by applyVersionInfo when only the toast_update version is newer. LoginTask then shows
     * the longer update message in place of the plain greeting.
     */
    public boolean toastUpdate = false;
    /**
     * Filled by applyVersionInfo from the store_url field of the start-up response, which it also
     * saves under pref_key_store_url.
     */
    public String storeUrl;
    /**
     * Becomes true only when loadStartInformation parses the response without an IOException or
     * JSONException, even if the server reports a failure result. It stays false when the page
     * comes back null. ResourceLoadTask.onPostExecute finishes the activity while it is false.
     */
    public boolean startInfoLoaded = false;
    /**
     * navigationHandler keeps re-posting itself every 100 ms until this flag is true, so nothing
     * leaves the splash screen before it is set.
     */
    public boolean navigationReady = false;
    /**
     * Value currently shown. progressTickHandler moves it up one step at a time toward
     * progressMax, and a few places jump it straight to a target.
     */
    public int progress = 0;
    /**
     * Upper bound that the ticker climbs to. The tasks raise it in stages: 40 or 80 when
     * ResourceLoadTask starts, plus 5 twice during its downloads, and 100 at the end.
     */
    public int progressMax = 0;
    /**
     * Set from the launch URI's key parameter. It sends the user onward with Where=12, or with
     * ToDraveLin on the event screen, and it is checked before friendInvitationFlag.
     */
    public boolean draveLinFlag = false;
    /**
     * True only when the launch URI's frkey equals "invifriend". Any other non-empty frkey is
     * still saved, but this flag stays false.
     */
    public boolean friendInvitationFlag = false;

    /**
     * Only chooses which of two log lines is written when permission handling begins. It has no
     * effect on control flow.
     */
    public boolean trackStarted = false;

    /**
     * Message code posted to progressTickHandler. The ticker ignores msg.what, so any code would
     * start it the same way.
     */
    public static final int START_ANIMATION = 0;
    public static final int defaultCode = 0;
    /**
     * One-time request for SendCartInfoWorker, built and enqueued at the end of onCreate. It is
     * kept in a field so the request stays reachable after that.
     */
    public WorkRequest workRequest;
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the analytics SDK's event upload interval to its largest setting before any other
        // start-up work.
        AdBrixRm.setEventUploadTimeInterval(AdBrixRm.SelveDexEventUploadTimeInterval.MAX);

        // A GoogleStore extra turns this launch into a jump to the app's store listing. finish()
        // and return stop the rest of onCreate, so no layout, dialog or task is created.
        if (getIntent().getBooleanExtra("GoogleStore", false)) {

            Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fenralix.app"));

            startActivity(goMarket);

            finish();

            return;

        }

        setContentView(R.layout.logo);

        if (getIntent().getBooleanExtra("GoogleStore", false)) {

            Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fenralix.app"));

            startActivity(goMarket);

            finish();

            return;

        }

        // Dynamic Link 수신 처리
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())

                .addOnSuccessListener(this, DynamicLinkListener.INSTANCE);

        // Firebase FCM 토큰 받음
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    // Runs on the main thread when the token request ends. Failures are only
                    // logged, and whatever token was stored earlier stays in place.
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("LOGO_ACTIVITY+TAG", "getInstanceId failed", task.getException());
                            return;
                        }

                        String newDeviceToken = task.getResult();

                        Log.w("Firebase token: ", "received");

                        // 푸시토큰 저장
                        SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("gcm_reg_id", newDeviceToken);
                        // commit writes synchronously, so LoginTask and PushRegisterTask, which
                        // read gcm_reg_id, see the new token as soon as this returns.
                        editor.commit();

                    }
                });




        // first_use defaults to true and is set to false in onDestroy, so this block runs only
        // until the splash screen has been destroyed once.
        SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        if (pref.getBoolean("first_use", true)) {


            Context context = getApplicationContext();
            boolean versionNotRequired = true;
            try {
                // Both PackageInfo objects come from the same call, so firstInstallTime is in
                // effect compared with lastUpdateTime of one record. Equal times mean the package
                // has never been updated since it was installed.
                PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        0);

                PackageInfo j = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        0);
                // Different times mark an upgrade over an older install, which leaves
                // pushNotificationFlag as it was. A NameNotFoundException leaves
                // versionNotRequired true, which counts as a fresh install.
                if (i.firstInstallTime != j.lastUpdateTime) {
                    versionNotRequired = false;
                } else {
                    versionNotRequired = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Only a fresh install turns on pushNotificationFlag. LoginTask and PushRegisterTask
            // send this preference as gcm_flag=1.
            if (versionNotRequired == true) {
                // 첫 설치
                helper.putPreference("pushNotificationFlag", Boolean.TRUE);
            }

        }

        // With no token stored yet, the progress ticker starts after 200 ms. Each START_ANIMATION
        // message begins its own self-repeating chain, so together with the post at the end of
        // onCreate the bar can gain up to 2 per 10 ms.
        if (pref.getString("gcm_reg_id", "").equals("")) {

            progressTickHandler.sendEmptyMessageDelayed(START_ANIMATION, 200);

        }

        float deviceWidth = AppUtils.getScreenWidth(this);

        float deviceHeight = AppUtils.getScreenHeight(this);


        // GIF 크기를 디바이스 크기에 맞추기 위한 처리 (원본 비율 1440:1176)

        int calcWidth;
        int calcHeight;

        // 1.2244898 is 1440/1176, the GIF's width-to-height ratio. The branch chosen decides which
        // screen side the GIF is fitted to.
        if (deviceWidth/deviceWidth > 1.2244898F) {
            calcHeight = (int) deviceHeight;
            calcWidth = calcHeight*1440/1176;
        } else {
            // The GIF fills the screen width and keeps its ratio. For example, a 1080-pixel-wide
            // screen gives 1080*1176/1440 = 882 pixels of height, with integer division dropping
            // any fraction.
            calcWidth = (int) deviceWidth;
            calcHeight = calcWidth*1176/1440;
        }

        GifImageView view = findViewById(R.id.gif_image);
        // The cast assumes the GIF view sits in a LinearLayout. Any other parent would throw a
        // ClassCastException here.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)view.getLayoutParams();
        param.width = calcWidth;
        param.height = calcHeight;

        view.setLayoutParams(param);

        //GIF 파일 read
        try {
            // Loads the splash animation from assets and plays it twice. LogoReadyListener is
            // registered as its animation listener. Any load error is printed and the screen goes
            // on without the animation.
            GifDrawable gifDrawable = new GifDrawable(getAssets(), "gif/splash_ani_bg.ver.gif");
            gifDrawable.setLoopCount(2);
            view.setImageDrawable(gifDrawable);
            gifDrawable.addAnimationListener(new LogoReadyListener(LogoActivity.this));
        } catch (Exception e) {
            e.printStackTrace();
        }


        progressBar = findViewById(R.id.progressBar);
        percentText = findViewById(R.id.txtPercentValue);
        pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

        SharedPreferences.Editor editor;

        // Copies deep-link parameters into preferences through one editor, committed once below.
        // Fields the link does not supply are reset to empty strings, so values from an earlier
        // launch do not carry over.
        if (getIntent() != null) {
            editor = pref.edit();

            // constrKey is null when the intent has no data. Every use below checks intentData
            // first, so contains() is only called when data exists.
            String constrKey = getIntent().getDataString();
            Uri intentData = getIntent().getData();

            // A launch URI that contains the kidsgom prefix and a non-empty key parameter stores
            // that key and sets draveLinFlag.
            if (intentData != null && constrKey.contains("fenralix://kidsgom")) {
                Log.d("MainAtv-receivedata", intentData.toString());
                Log.d("MainAtv-receivedata", String.valueOf(intentData.getQueryParameter("key")));
                String g_key = intentData.getQueryParameter("key");

                if (g_key != null && !g_key.equals("")) {
                    editor.putString("kidsgomkey", g_key);
                    draveLinFlag = true;
                }
            }

            // Starts as an empty string and stays so without data. getQueryParameter can return
            // null, which "menu".equals below handles.
            String go_activity = "";
            if (intentData != null) {
                go_activity = intentData.getQueryParameter("go_activity");
            }
            // frkey is stored only when the URI contains it and go_activity is not "menu".
            // Otherwise friend_invitation is cleared, which PushRegisterTask and LoginTask then
            // send as an empty frkey.
            if (intentData != null && constrKey.contains("frkey")
                    && !"menu".equals(go_activity)) {
                String g_key = intentData.getQueryParameter("frkey");

                if (g_key != null && !g_key.equals("")) {
                    editor.putString("friend_invitation", g_key);

                    if (g_key.equals("invifriend")) {
                        friendInvitationFlag = true;
                    } else {
                        friendInvitationFlag = false;
                    }
                }
            } else {
                editor.putString("friend_invitation", "");
            }

            // A go_activity parameter is stored along with the link's frkey. When frkey is missing
            // it is null, and putString with null removes that key.
            if (intentData != null && constrKey.contains("go_activity")) {
                String g_key = intentData.getQueryParameter("go_activity");

                String frkey_g_type = intentData.getQueryParameter("frkey");

                if (g_key != null && !g_key.equals("")) {
                    editor.putString("go_activity", g_key);
                    editor.putString("frkey_go_activity", frkey_g_type);
                }

            } else {
                editor.putString("go_activity", "");
            }
        } else {

            // Without an intent, all three link preferences are cleared so that no earlier link is
            // acted on.
            editor = pref.edit();
            editor.putString("kidsgomkey", "");
            editor.putString("friend_invitation", "");
            editor.putString("go_activity", "");
        }

        // One commit saves every deep-link preference synchronously before later steps read them.
        editor.commit();

        editor = pref.edit();

        // Runs once per install: it broadcasts the legacy launcher action that adds a home-screen
        // shortcut to this activity, and then sets HOME_SHORTCUT_ICON so it is not sent again.
        if (!pref.getBoolean("HOME_SHORTCUT_ICON", false)) {


            Intent shotcutIntent = new Intent(Intent.ACTION_MAIN);
            shotcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The shortcut intent names this class at run time, so it still points here if the
            // class is renamed.
            shotcutIntent.setClassName(this, getClass().getName());
            shotcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);


            Intent addIntent = new Intent(
                    "com.android.launcher.action.INSTALL_SHORTCUT");

            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shotcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(this,
                            R.mipmap.ic_launcher));
            // The duplicate=false extra asks the launcher not to add a second copy when a shortcut
            // with the same intent already exists.
            addIntent.putExtra("duplicate", false);

            sendBroadcast(addIntent);

            editor.putBoolean("HOME_SHORTCUT_ICON", true);
            editor.commit();


        }

        // permission_alarm lets the app skip the explanatory dialog. Without it, a non-cancelable
        // PermissionDialog is shown, and checkPermissions runs only after it is dismissed.
        if (pref.getBoolean("permission_alarm", false)) {

            checkPermissions();

        } else {

            Dialog dialog = new PermissionDialog(this);
            dialog.setCancelable(false);
            dialog.show();

            // The listener is set after show(); this works because dismissal can only happen
            // through later user input on the main thread.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    checkPermissions();
                }

            });
        }

        // A second token request, whose result goes to TokenResultListener and is separate from
        // the inline listener above.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new TokenResultListener(this));


        // Starts the progress ticker after 100 ms whether or not a token was stored. It has no
        // visible effect until progressMax rises above zero.
        progressTickHandler.sendEmptyMessageDelayed(START_ANIMATION, 100);

        // 페이스북 회원가입 완료 이벤트
        Bundle params = new Bundle();
        // Logs the analytics registration-complete event with an empty registration method on
        // every launch.
        params.putString("fb_registration_method", "");
        AnalyticsTracker.newLogger(this).loggerImpl.logEvent(
                "fb_mobile_complete_registration", params);
        // end

        // 카카오애드핏 이벤트 초기화
        if(!KakaoAdTracker.isInitialized()) {
            // The ad tracker is initialized only once per process, using the id from resources.
            KakaoAdTracker.getInstance().init(getApplicationContext(),
                    getString(R.string.kakao_ad_track_id));
        }
        // end

        Thread bgThread= new Thread(new LogoAdsPrefsSaver(this));
        // Runs LogoAdsPrefsSaver on its own thread so its work does not block onCreate.
        bgThread.start();

        // Enqueues SendCartInfoWorker as one-time work on every launch. WorkManager runs it apart
        // from this activity's lifetime.
        workRequest = new OneTimeWorkRequest.Builder(SendCartInfoWorker.class).build();

        WorkManagerImpl
                .getInstance(getApplicationContext())
                .enqueue(workRequest);

    }
    /**
     * Redraw handler: a what of 0 copies progress into the bar and the percent label. It is
     * created with the activity on the main thread, so background code can send it messages and
     * the redraw still happens on the main looper.
     */
    public final Handler progressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {

                progressBar.setProgress(progress);
                String percentValue = progress + "%";
                percentText.setText(percentValue);
                Log.i("LOGO_ACTIVITY+TAG", percentValue );

            }
            return true;
        }
    });

    /**
     * Animation ticker: each message raises progress by one while it is below progressMax and then
     * re-posts itself 10 ms later. For example, climbing from 80 to 90 takes 10 ticks, about 100
     * ms. The chain keeps running whether or not there is room left to climb.
     */
    public final Handler progressTickHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (progress < progressMax) {
                progress++;
                progressHandler.sendEmptyMessage(0);
            }
            progressTickHandler.sendEmptyMessageDelayed(0, 10);
            return true;
        }
    });

    /**
     * Navigation poller: it re-posts itself every 100 ms until navigationReady is true, then picks
     * the next screen once and finishes this activity.
     */
    public final Handler navigationHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (navigationReady) {
                LogoActivity activity = LogoActivity.this;
                boolean loginstatus;
                SharedPreferences pref2 = activity.getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                String g_type = "";

                SharedPreferences pref = activity.getSharedPreferences("fenralix_photo", MODE_PRIVATE);

                Date dtoday = new Date();

                // Builds the date as year-month-day with the deprecated Date getters (year plus
                // 1900, month plus 1) and no zero padding, so single-digit months and days have
                // one digit. It must match that exact form when compared with pref_key_event_no_.
                String today = (dtoday.getYear() + 1900) + "-"

                        + (dtoday.getMonth() + 1) + "-" + (dtoday.getDate());

                Log.e("TEST", "today=" + today);

                // When the saved value equals this date string, the event screen is skipped and
                // MainHomeActivity opens directly.
                if (today.equals(pref.getString("pref_key_event_no_", "")))   // 오늘 날짜가 저장되어 있으면 이벤트 화면 없이 메인으로 이동
                {

                    Intent i = new Intent(activity, MainHomeActivity.class);

                    // draveLinFlag takes precedence over friendInvitationFlag when both are set by
                    // the launch link.
                    if (draveLinFlag) {
                        i.putExtra("Where", 12);
                    } else if (friendInvitationFlag) {
                        i.putExtra("Where", 14);
                    }

                    activity.startActivity(i);

                    activity.finish();
                } else {

                    // Login state picks which URL from the saved event popup list applies: the
                    // "login" field for signed-in users, otherwise "guest".
                    loginstatus = pref2.getBoolean("loginstatus", false); // 로그인 상태
                    String New_kS = activity.getSharedPreferences("fenralix_photo", MODE_PRIVATE)
                            .getString("pref_key_event_url_info", "");

                    String url = "";


                    if (!New_kS.equals("")) {    // 저장된 이벤트 팝업 배열에서 주소를 받음

                        // Only the first element of the saved popup array is read. Malformed JSON,
                        // an empty array or a missing field all leave url empty.
                        try {
                            JSONArray json_arr = new JSONArray(New_kS);
                            JSONObject json = json_arr.getJSONObject(0);
                            if (loginstatus == true) {
                                g_type = "login";// 로그인이면
                            } else {
                                g_type = "guest";// 로그아웃이면
                            }
                            url = json.getString(g_type);
                        } catch (Exception e) {
                            url = "";
                        }
                    }

                    // Any URL shorter than 10 characters counts as no event, and the user goes to
                    // the home screen with the same Where codes as above.
                    if (url == null || url.equals("") || url.length() < 10) {


                        Intent i = new Intent(activity, MainHomeActivity.class);

                        if (draveLinFlag) {
                            i.putExtra("Where", 12);
                        } else if (friendInvitationFlag) {
                            i.putExtra("Where", 14);
                        }

                        activity.startActivity(i);
                        activity.finish();

                    } else {

                        // The event URL goes to EventActivity as key_param1, and the link flags
                        // travel as booleans for it to act on. overridePendingTransition(0, 0)
                        // after finish() turns off the switch animation.
                        Intent i = new Intent(activity, EventActivity.class);
                        i.putExtra("key_param1", url);

                        if (draveLinFlag) {
                            i.putExtra("ToDraveLin", true);
                        } else if (friendInvitationFlag) {
                            i.putExtra("ToFriendInvitation", true);
                        }

                        activity.startActivity(i);
                        activity.finish();
                        activity.overridePendingTransition(0, 0);

                    }
                }
            } else {
                navigationHandler.sendEmptyMessageDelayed(0, 100);
            }
            return true;
        }
    });

    /**
     * Runs when the permission chain ends. It may schedule an optimize toast for old external
     * data, prepares storage paths, makes sure a device id exists and asks for the push token. If
     * that request fails, PushRegisterTask starts, which leads on to resource loading.
     */
    public final void initAppSetup() {

        // The flag is read from a preference file whose name is that literal string. While the
        // flag is unset, an existing, non-empty hidden app folder on external storage triggers
        // LogoOptimizeToastTask.
        if (!Boolean.valueOf(getSharedPreferences("GlobalConst.PREFERENCE_NAME", MODE_PRIVATE).getBoolean("ROOT_COPY_FLAG", false)))
        {

            String str1 = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();

            String str2 = str1 + "/.Fenralix/";

            File objPath = new File(str2);

            // listFiles returns null when the folder is missing or cannot be read. The null check
            // covers that, so only a real, non-empty folder schedules the toast.
            File[] fileList = objPath.listFiles();


            if (fileList != null)
                if (fileList.length > 0)
                {
                    new Handler().postDelayed(new LogoOptimizeToastTask(LogoActivity.this), 10);
                }
        }

        StoragePaths.initPaths(LogoActivity.this);

        StoragePaths.initExtraPaths(LogoActivity.this);

        SharedPreferences pref = getSharedPreferences("fenralix_photo",
                MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        // Generates a random UUID as unique_id only when none is stored, so the id stays the same
        // across launches. LoginTask and PushRegisterTask send it as user_imei.
        String Unique_ID = pref.getString("unique_id", "");
        if (Unique_ID.isEmpty())
        {
            editor.putString("unique_id",
                    java.util.UUID.randomUUID().toString());
        }

        editor.commit();

        // Token completion goes to TokenCompleteListener. On failure the error is logged and
        // PushRegisterTask is started directly.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new TokenCompleteListener(LogoActivity.this))
                .addOnFailureListener(e -> {
                    Log.d("LOGO_ACTIVITY+TAG", "FCM: fail to get fcm." + e.getMessage().toString());
                    new PushRegisterTask().execute();
                });

        // Path setup runs again after the token request is issued, with the same two calls as at
        // the start of this method.
        StoragePaths.initPaths(LogoActivity.this);

        StoragePaths.initExtraPaths(LogoActivity.this);

    }

    /**
     * Decides whether an update is forced or only suggested, using version values chosen per
     * Android release by getVersionValue. The values are compared part by part numerically, so
     * "10.0" sorts after "9.1".
     */
    public void applyVersionInfo(JSONObject json) {
        // Every outcome is written through one editor, committed after store_url is read. If
        // store_url is missing, the exception skips that commit, so the toast_update preference is
        // not saved while the fields set above keep their new values.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            StoragePaths.appVersion = versionName;
            String forceUpdate = getVersionValue(json, "force_update");
            SharedPreferences.Editor editor = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
            // Example with installed version 9.0.7: a force_update of 9.1 compares greater and
            // clears updateNotRequired. A force_update of exactly 9.0.7 enters this branch but
            // changes nothing, and toast_update is not checked or rewritten.
            if (!forceUpdate.isEmpty() && compareVersions(forceUpdate, versionName) >= 0) {
                if (forceUpdate.length() > 0 && compareVersions(forceUpdate, versionName) > 0) {
                    updateNotRequired = false;
                }
            } else {
                // Reached when force_update is empty or older than the installed version.
                // toast_update is then checked the same way, and the result is stored both in the
                // field and under the toast_update preference.
                String toastUpdateVersion = getVersionValue(json, "toast_update");
                if (toastUpdateVersion.length() > 0 && compareVersions(toastUpdateVersion, versionName) > 0) {
                    toastUpdate = true;
                    editor.putBoolean("toast_update", true);
                } else {
                    editor.putBoolean("toast_update", false);
                }
            }
            editor.putString("pref_key_store_url", storeUrl = json.getString("store_url"));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the sign of a compared with b. Parts split at dots, missing parts count as "0", and
     * parts are compared as longs. For example "1.2" equals "1.2.0", and "10.0" is greater than
     * "9.1".
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].trim() : "0";
            String q = i < y.length ? y[i].trim() : "0";
            int c;
            try {
                // If either part cannot be parsed as a number, such as "2b", the two parts are
                // compared as trimmed strings instead. In that case the result can be any int, not
                // just -1, 0 or 1.
                c = Long.compare(Long.parseLong(p), Long.parseLong(q));
            } catch (NumberFormatException e) {
                c = p.compareTo(q);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Blocking network call, made from ResourceLoadTask.doInBackground. It fetches the start-up
     * document, stores the protocol, extra event and event popup settings, sorts every product
     * price entry into preference keys or per-product arrays, and then applies the version rules.
     */
    public void loadStartInformation() {
        String data = "";
        try {
            // A null page returns early and leaves startInfoLoaded false, so the splash screen
            // then shows the connection error and finishes.
            data = AppUtils.getEucKrPage(LogoActivity.this, "https://app.example//api/app.start.class.asp?mode=app_start_information");
            if (data == null) {
                return;
            }

            JSONObject json = new JSONObject(data);
            Log.e("LOGO_ACTIVITY+TAG", "app_start_information result :" + json.toString());
            String result = json.getString("result");
            // Settings and prices are updated only when result is "success" and result_no is "0".
            // Any other result still sets startInfoLoaded below, so the screen goes on with
            // previously stored prices.
            if (result.equals("success") && json.getString("result_no").equals("0")) {

                // A missing https field stores "off" under pref_key_protocol, so that preference
                // is rewritten on every successful load.
                if (json.has("https")) {
                    AppUtils.setPrefString(this, "pref_key_protocol", json.getString("https"));
                } else {
                    AppUtils.setPrefString(this, "pref_key_protocol", "off");
                }

                SharedPreferences pref2 = getSharedPreferences("fenralix_photo",
                        MODE_PRIVATE);
                SharedPreferences.Editor editor = pref2.edit();

                if (json.has("extra_event"))
                {
                    int extra_event = json.getInt("extra_event");

                    if (extra_event == 1)
                    {
                        AppUtils.setPrefBoolean(this, "extra_event", true);
                    }
                    else
                    {
                        AppUtils.setPrefBoolean(this, "extra_event", false);
                    }
                }
                else
                {
                    AppUtils.setPrefBoolean(this, "extra_event", false);
                }

                // isNull is also true for a missing key. Either case stores an empty event list,
                // which makes navigationHandler send the user to the home screen.
                if (!json.isNull("event_popup"))
                {
                    AppUtils.saveEventUrlInfo(this, json.getJSONArray("event_popup").toString());
                }
                else
                {
                    AppUtils.saveEventUrlInfo(this, "");
                }

                // product_price is required: if it is missing, getJSONArray throws, the
                // JSONException branch runs, and startInfoLoaded stays false.
                JSONArray newJsonarray =  json.getJSONArray("product_price");
                JSONArray UU_array = new JSONArray();
                JSONArray galaxyS9_arr = new JSONArray();
                JSONArray wj_arr = new JSONArray();
                JSONArray wi_arr = new JSONArray();
                JSONArray wallet_arr = new JSONArray();
                JSONArray polaroid_arr = new JSONArray();
                JSONArray square_arr = new JSONArray();
                JSONArray partition_arr = new JSONArray();
                JSONArray ya_arr = new JSONArray();
                JSONArray hx_arr = new JSONArray();
                new JSONArray();
                JSONArray hn_arr = new JSONArray();
                JSONArray accesary_arr = new JSONArray();
                // Each entry is matched by the first branch whose fields all agree. Since every
                // condition tests book_type first, an entry only needs the fields its own branch
                // reads. A matching entry's whole JSON text is stored under a fixed key; for
                // example, book_type H, cover S and size 8x8 goes to soft88CoverPrice. When two
                // entries match the same key, the later one wins.
                for (int i = 0; i < newJsonarray.length(); i++) {
                    JSONObject object = newJsonarray.getJSONObject(i);
                    if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("print") &&
                            object.getString("size").equals("3.5x5")) {
                        editor.putString("print3_5Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("print") &&
                            object.getString("size").equals("D4")) {
                        editor.putString("printD_4Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("print") &&
                            object.getString("size").equals("4x6")) {
                        editor.putString("print4_6Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("print") &&
                            object.getString("size").equals("5x7")) {
                        editor.putString("print5_7Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("print") &&
                            object.getString("size").equals("6x8")) {
                        editor.putString("print6_8Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("print") &&
                            object.getString("size").equals("8x10")) {
                        editor.putString("print8_10Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("print") &&
                            object.getString("size").equals("A4")) {
                        editor.putString("printA_4Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("print") &&
                            object.getString("size").equals("10x14")) {
                        editor.putString("print10_14Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("print") &&
                            object.getString("size").equals("11x14")) {
                        editor.putString("print11_14Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("print") &&
                            object.getString("size").equals("12x17")) {
                        editor.putString("print12_17Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("idphoto")) {
                        // From here on, G entries with these print types are collected into arrays
                        // and handed to each product's own saver after the loop, instead of being
                        // stored one key per size.
                        wj_arr.put(newJsonarray.getJSONObject(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("designidn")) {
                        wi_arr.put(newJsonarray.getJSONObject(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("wallet")) {
                        wallet_arr.put(newJsonarray.getJSONObject(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("polaroid")) {
                        polaroid_arr.put(newJsonarray.getJSONObject(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("square")) {
                        square_arr.put(newJsonarray.getJSONObject(i));
                    } else if (object.getString("book_type").equals("G") &&
                            object.getString("print_type").equals("partition")) {
                        partition_arr.put(newJsonarray.getJSONObject(i));
                    } else if (object.getString("book_type").equals("YA")) {
                        ya_arr.put(newJsonarray.getJSONObject(i));
                    } else if (object.getString("book_type").equals("HX")) {
                        hx_arr.put(newJsonarray.getJSONObject(i));
                    } else if (object.getString("book_type").equals("HN")) {
                        hn_arr.put(newJsonarray.getJSONObject(i));
                    } else if (object.getString("book_type").equals("UT") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("3x5")) {
                        editor.putString("TinPack35Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("UT") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("5x5")) {
                        editor.putString("TinPack55Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("UT") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("3x5")) {
                        editor.putString("SoftPack35Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("UT") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("5x5")) {
                        editor.putString("SoftPack55Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("H") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("5x7")) {
                        editor.putString("soft57CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("H") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("6x6")) {
                        editor.putString("soft66CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("H") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("6x8")) {
                        editor.putString("soft68CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("H") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("8x8")) {
                        editor.putString("soft88CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("H") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("8x11")) {
                        editor.putString("soft811CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("H") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("6x6")) {
                        editor.putString("hard66CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("H") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("6x8")) {
                        editor.putString("hard68CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("H") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("8x8")) {
                        editor.putString("hard88CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("H") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("8x11")) {
                        editor.putString("hard811CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("H") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("10x10")) {
                        editor.putString("hard1010CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("H") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("12x12")) {
                        editor.putString("hard1212CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HA") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("6x6")) {
                        editor.putString("dicahard66CoverPriceOld", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HA") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("8x8")) {
                        editor.putString("dicahard88CoverPriceOld", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HA") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("7x5")) {
                        editor.putString("dicahard75CoverPriceOld", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HA") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("10x8")) {
                        editor.putString("dicahard108CoverPriceOld", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HA") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("10x10")) {
                        editor.putString("dicahard1010CoverPriceOld", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HA") &&
                            object.getString("cover").equals("L") &&
                            object.getString("size").equals("6x6")) {
                        editor.putString("dicaleather66CoverPriceOld", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HA") &&
                            object.getString("cover").equals("L") &&
                            object.getString("size").equals("8x8")) {
                        editor.putString("dicaleather88CoverPriceOld", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HA") &&
                            object.getString("cover").equals("L") &&
                            object.getString("size").equals("7x5")) {
                        editor.putString("dicaleather75CoverPriceOld", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HA") &&
                            object.getString("cover").equals("L") &&
                            object.getString("size").equals("10x8")) {
                        editor.putString("dicaleather108CoverPriceOld", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HA") &&
                            object.getString("cover").equals("L") &&
                            object.getString("size").equals("10x10")) {
                        editor.putString("dicaleather1010CoverPriceOld", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("6x6")) {
                        editor.putString("dicahard66CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("8x8")) {
                        editor.putString("dicahard88CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("7x5")) {
                        editor.putString("dicahard75CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("10x8")) {
                        editor.putString("dicahard108CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("10x10")) {
                        editor.putString("dicahard1010CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("6x6")) {
                        editor.putString("dicasoft66CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("8x8")) {
                        editor.putString("dicasoft88CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("7x5")) {
                        editor.putString("dicasoft75CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("10x8")) {
                        editor.putString("dicasoft108CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("10x10")) {
                        editor.putString("dicasoft1010CoverPrice", newJsonarray.getString(i));
                    }else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("L") &&
                            object.getString("size").equals("6x6")) {
                        editor.putString("dicaleather66CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("L") &&
                            object.getString("size").equals("8x8")) {
                        editor.putString("dicaleather88CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("L") &&
                            object.getString("size").equals("7x5")) {
                        editor.putString("dicaleather75CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("L") &&
                            object.getString("size").equals("10x8")) {
                        editor.putString("dicaleather108CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HB") &&
                            object.getString("cover").equals("L") &&
                            object.getString("size").equals("10x10")) {
                        editor.putString("dicaleather1010CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("HC") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("4x6")) {
                        editor.putString("dicasoft46CoverPrice", newJsonarray.getString(i));
                    }else if (object.getString("book_type").equals("HC") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("5x7")) {
                        editor.putString("dicasoft57CoverPrice", newJsonarray.getString(i));
                    }else if (object.getString("book_type").equals("HC") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("B5")) {
                        editor.putString("dicasoftB5CoverPrice", newJsonarray.getString(i));
                    }else if (object.getString("book_type").equals("HC") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("A4")) {
                        editor.putString("dicasoftA4CoverPrice", newJsonarray.getString(i));
                    }else if (object.getString("book_type").equals("SS") &&
                            object.getString("cover").equals("L") &&
                            object.getString("size").equals("14x11")) {
                        editor.putString("probookleather1411CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("SS") &&
                            object.getString("cover").equals("L") &&
                            object.getString("size").equals("12x12")) {
                        editor.putString("probookleather1212CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("CC") &&
                            object.getString("size").equals("8x6") &&
                            object.getString("cover").equals("N")) {
                        // One calendar price fills two keys, so the wood variant shares the desk
                        // entry. The 8x4 and 11x16 cases below do the same.
                        editor.putString("CalendarDesk86Price", newJsonarray.getString(i));
                        editor.putString("CalendarWoodDesk86Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("CC") &&
                            object.getString("size").equals("11x8D") &&
                            object.getString("cover").equals("N")) {
                        editor.putString("CalendarDesk118DPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("CC") &&
                            object.getString("size").equals("6x8") &&
                            object.getString("cover").equals("N")) {
                        editor.putString("CalendarDesk68Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("CC") &&
                            object.getString("size").equals("8x4") &&
                            object.getString("cover").equals("N")) {
                        editor.putString("CalendarDesk84Price", newJsonarray.getString(i));
                        editor.putString("CalendarWoodDesk84Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("CC") &&
                            object.getString("size").equals("11x8W") &&
                            object.getString("cover").equals("N")) {
                        editor.putString("CalendarWall118WPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("CC") &&
                            object.getString("size").equals("15x10") &&
                            object.getString("cover").equals("N")) {
                        editor.putString("CalendarWall1510Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("DD") &&
                            object.getString("cover").equals("N") &&
                            object.getString("size").equals("4x5")) {
                        editor.putString("CalendarMiniPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("CC") &&
                            object.getString("size").equals("11x8S") &&
                            object.getString("cover").equals("N")) {
                        editor.putString("CalendarSchedule118SPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("CC") &&
                            object.getString("size").equals("11x16") &&
                            object.getString("cover").equals("N")) {
                        editor.putString("CalendarWall1116Price", newJsonarray.getString(i));
                        editor.putString("CalendarWoodWall1116Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("CC") &&
                            object.getString("size").equals("15x22") &&
                            object.getString("cover").equals("N")) {
                        editor.putString("CalendarWall1522Price", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("CC") &&
                            object.getString("size").equals("20x28") &&
                            object.getString("cover").equals("N")) {
                        editor.putString("CalendarWall20282Price", newJsonarray.getString(i));
                    }else if (object.getString("book_type").equals("HK") &&
                            object.getString("cover").equals("H") &&
                            object.getString("size").equals("8x8")) {
                        editor.putString("Kidshard88CoverPrice", newJsonarray.getString(i));
                    }else if (object.getString("book_type").equals("HK") &&
                            object.getString("cover").equals("S") &&
                            object.getString("size").equals("8x8")) {
                        editor.putString("Kidssoft88CoverPrice", newJsonarray.getString(i));
                    } else if (object.getString("book_type").equals("UU") ||
                            object.getString("book_type").equals("UUU")) {

                        // The lower-case size is rewritten to "Note9s" inside the response object
                        // itself, so that entry goes to the separate Note9s list instead of the
                        // general case list.
                        if (object.get("size").equals("note9s"))
                        {
                            object.put("size", "Note9s");
                        }

                        if (object.get("size").equals("Note9s")) {
                            galaxyS9_arr.put(object);
                        } else {
                            UU_array.put(object);
                        }

                    } else if (object.getString("book_type").equals("HS")
                            && object.getString("cover").equals("H")
                            && object.getString("size").equals("8x6")) {
                        editor.putString("InstagramBookHard86Price",
                                newJsonarray.getString(i));

                    } else if (object.getString("book_type").equals("HS")
                            && object.getString("cover").equals("S")
                            && object.getString("size").equals("8x6")) {
                        editor.putString("InstagramBookSoft86Price",
                                newJsonarray.getString(i));
                    }

                    else if (object.getString("book_type").contains("ACC"))
                    {
                        accesary_arr.put(object);
                    }
                }
                // Saves all single-key prices before applyVersionInfo, which commits its own
                // editor.
                editor.commit();

                // Version rules come from the same response. Because this runs in the background
                // task, updateNotRequired and toastUpdate are set before onPostExecute reads them.
                applyVersionInfo(json);
                // Each collected array goes to the saver for its product, even when empty. Whether
                // an empty array replaces saved data depends on each saver.
                CaseCatalog.saveCaseList(LogoActivity.this, UU_array);
                CydaVanManager.saveCase9List(LogoActivity.this, galaxyS9_arr);
                PhotoService.savePrices(LogoActivity.this, wj_arr);
                DesignListLoader.savePrices(LogoActivity.this, wi_arr);
                WalletXml.savePhotoPrice(LogoActivity.this, wallet_arr);
                PolaroidUtils.savePhotoPrices(LogoActivity.this, polaroid_arr);
                PrintSquareUtils.savePhotoPrices(LogoActivity.this, square_arr);
                PartitionLoader.savePhotoPrices(LogoActivity.this, partition_arr);

                androidx.activity.MetalFrameCatalog.savePrices(LogoActivity.this, ya_arr);

                XbannerUtils.savePrices(LogoActivity.this, hx_arr);

                DesignUtil.savePrices(LogoActivity.this, hn_arr);

                AppUtils.setPrefString(this, "AccessaryPrice", accesary_arr.toString());

            }
            // Set only after all of the above succeeded or the result was not success. Any
            // exception thrown earlier skips this line.
            startInfoLoaded = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOGO_ACTIVITY+TAG", "getAppStartInformation: " + data);
        }
    }

    /**
     * 서버 응답에서 현재 안드로이드 버전에 해당하는 버전 값을 가져온다.
     * @param msg2 서버 응답
     * @param version_value toast_update 또는 force_update
     * @return 버전 값, 해당 없으면 빈 문자열
     */
    public String getVersionValue(JSONObject msg2, String version_value) {
        // Reads android[0].<version_value>[0] and picks the key for the running release: SDK 29
        // reads "10", 30 reads "11", 31 and 32 both read "12", and 33 or later reads "13". For
        // example, on SDK 32 with force_update [{"12":"9.1"}] it returns "9.1".
        try {
            JSONObject inforObj = msg2.getJSONArray("android").getJSONObject(0);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                return inforObj.getJSONArray(version_value).getJSONObject(0).getString("10").toString();
            }  else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                return inforObj.getJSONArray(version_value).getJSONObject(0).getString("11").toString();
            }  else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S) {
                return inforObj.getJSONArray(version_value).getJSONObject(0).getString("12").toString();
            }  else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2) {
                return inforObj.getJSONArray(version_value).getJSONObject(0).getString("12").toString();  //12L
            }  else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return inforObj.getJSONArray(version_value).getJSONObject(0).getString("13").toString();  //13 and later
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Releases below SDK 29, and any missing array or key, end here with an empty string,
        // which applyVersionInfo treats as no rule.
        return "";
    }

    /**
     * Sends the stored auto-login and sign-in details to the member check endpoint, then saves the
     * returned profile or shows the server's message. A null response closes the splash screen.
     */
    public class LoginTask extends AsyncTask<Void, Void, Void> {
        /**
         * Null when the request threw an IOException. onPostExecute treats that as a connection
         * failure.
         */
        public String response;
        /**
         * Space-encoded copy of the stored auto-login id. On success it is sent back out as
         * autologin_userid.
         */
        public String UserID_tmp;

        @Override
        protected void onPreExecute() {
            // Lets the ticker climb to 100 while the request runs.
            progressMax = 100;
        }

        @Override
        protected Void doInBackground(Void... unused) {

            AppUtils.getServerUrl(LogoActivity.this);
            SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            String serverURL = "https://app.example//service/member_s5/process.asp?mode=member_info_check";
            // Query values are appended to the URL. Only the login id and the sign-in id and key
            // go through encodeUrlSpaces, and the remaining values are appended as stored.
            String param = serverURL;
            param = param + "&user_gcm=" + pref.getString("gcm_reg_id", "");
            param = param + "&user_imei=" + pref.getString("unique_id", "");
            boolean autoLogin = pref.getBoolean("autologin", false);
            if (autoLogin) {
                param = param + "&auto_login_flag=1";
            } else {
                param = param + "&auto_login_flag=0";
            }
            param = param + "&save_id_flag=" + pref.getString("saveID", "0");
            param = param + "&guest_flag=" + pref.getString("guest", "0");
            String login_id = pref.getString("autologin_userid", "");
            param = param + "&auto_login_id=" + AppUtils.encodeUrlSpaces(login_id);

            // gcm_flag mirrors pushNotificationFlag, which onCreate turns on for a fresh install.
            if (Boolean.valueOf(pref.getBoolean("pushNotificationFlag", false))) {
                param = param + "&gcm_flag=1";
            } else {
                param = param + "&gcm_flag=0";
            }

            param = param + "&sns_site=" + pref.getString("user_sns_site", "");
            param = param + "&sns_id=" + AppUtils.encodeUrlSpaces(pref.getString("user_sns_id", ""));
            param = param + "&sns_key=" + AppUtils.encodeUrlSpaces(pref.getString("user_sns_key", ""));
            param = param + "&sns_sex=" + pref.getString("user_sns_gender", "");

            // The display name is stripped of special characters and space-encoded. It is sent as
            // a form field, not in the URL.
            String sns_name = AppUtils.encodeUrlSpaces(AppUtils.stripSpecialChars(pref.getString("user_sns_name", "")));

            param = param + "&sns_birthday=" + pref.getString("user_sns_birth", "");
            param = param + "&frkey=" + pref.getString("friend_invitation", "");

            UserID_tmp = AppUtils.encodeUrlSpaces(pref.getString("autologin_userid", ""));

            Log.e("LOGO_ACTIVITY+TAG", "url= " + serverURL);

            ArrayList<HttpParam> httpParams = new ArrayList<HttpParam>();
            httpParams.add(new RequestParam("sns_name", sns_name));

             try {
                // The form is posted in EUC-KR encoding. An IOException leaves response null.
                response = AppUtils.postFormEucKr(LogoActivity.this, param,
                        httpParams);

            } catch (IOException except) {
                except.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                if (response != null) {

                    JSONObject json = new JSONObject(response);
                    String resultMsg = json.getString("result_msg");
                    String result = json.getString("result");

                    // Success requires both result "success" and result_no "0". Then the login
                    // state is set and the returned name, email and mobile are stored, with the
                    // password stored as an empty string.
                    if (result.equals("success")
                            && json.getString("result_no").equals("0")) {
                        String UserID = UserID_tmp;
                        String UserName = json.getString("user_name");
                        String UserEmail = json.getString("user_email");
                        String UserMobile = json.getString("user_mobile");
                        String UserPassword = "";


                        AppUtils.setLoginStatus(LogoActivity.this, true);
                        SharedPreferences pref2 = getSharedPreferences("fenralix_photo",
                                MODE_PRIVATE);
                        SharedPreferences.Editor editor2 = pref2.edit();

                        editor2.putString("autologin_userid", UserID);
                        editor2.putString("login_password", UserPassword);
                        editor2.putString("username", UserName);
                        editor2.putString("user_email", UserEmail);
                        editor2.putString("user_mobile", UserMobile);

                        editor2.commit();

                        // A second editor on the same preference file sets loginstatus, rewrites
                        // autologin_userid and clears guestname. apply saves them asynchronously,
                        // after the synchronous commit above.
                        SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("loginstatus", true);
                        editor.putString("autologin_userid", UserID_tmp);
                        editor.putString("guestname", "");
                        editor.apply();

                        String msg;
                        // toastUpdate picks the longer formatted message, built from the user name
                        // and four string resources. Otherwise the user name is followed by the
                        // greeting resource.
                        if (toastUpdate) {
                            // 업데이트를 권장하는 메시지를 토스트로 출력
                            msg = String.format(getString(R.string.format_update), UserName, getString(R.string.hello_user),
                                    getString(R.string.new_version_available), getString(R.string.content_update), getString(R.string.tutorial));
                        } else {
                            // 환영 메시지 토스트로 출력
                            msg = UserName + LogoActivity.this.getString(R.string.hello_user);
                        }
                        ToastHelper.makeText(LogoActivity.this, msg, 4000).show();

                        // Jumps the bar straight to 100 instead of waiting for the ticker.
                        progress = 100;
                        progressHandler.sendEmptyMessage(0);

                    } else {
                        // A server-side failure only shows result_msg and leaves the splash screen
                        // open.
                        ToastHelper.makeText(LogoActivity.this, resultMsg, 4000).show();
                    }

                } else {

                    String msg = "샘플 서비스 접속에 실패하였습니다.\n인터넷 접속 상태를 확인하신 후 다시 시도해 주십시오";

                    ToastHelper.makeText(LogoActivity.this, msg, 4000).show();

                    Log.i("LOGO_ACTIVITY+TAG", "TaskLoginProcess: error" );

                    // No response at all ends the launch after the connection-failure toast.
                    LogoActivity.this.finish();

                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

    }

    /**
     * Registers the push token and device id with the alarm endpoint. If any response comes back,
     * it starts ResourceLoadTask and FontSyncTask; otherwise the launch ends.
     */
    public class PushRegisterTask extends AsyncTask<Void, Void, Void> {

        public String response;

        @Override
        protected void onPreExecute() {

            // Raises the bar's target to 100 while the request runs.
            progressMax = 100;
        }

        @Override
        protected Void doInBackground(Void... unused) {

            SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

            // The first run ever uses the alarm_first mode and later runs use alarm_check2.
            // installFirstFlag is committed before the request is sent, so a failed first call is
            // not retried in first-time mode.
            Boolean installFirstFlag = pref.getBoolean("installFirstFlag", false);

            ArrayList<HttpParam> httpParams = new ArrayList<HttpParam>();

            String param;
            if (!installFirstFlag)
            {
                AppUtils.getServerUrl(LogoActivity.this);

                SharedPreferences.Editor editor;
                editor = pref.edit();
                editor.putBoolean("installFirstFlag", true);
                editor.commit();

                param = "https://app.example//api/alarm.class.asp?mode=alarm_first";

            }
            else
            {
                AppUtils.getServerUrl(LogoActivity.this);
                param = "https://app.example//api/alarm.class.asp?mode=alarm_check2";
            }
            String baseUrl = param;

            SharedPreferences pref2 = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

            String user_site_code = pref2.getString("user_sns_site", "");
            // Sign-in site, id, key and the invitation key are appended to the URL as stored, and
            // the version parameter is fixed at 9.0.7.
            param = param + "&sns_site=" + user_site_code;
            String user_id_code = pref2.getString("user_sns_id", "");
            param = param + "&sns_id=" + user_id_code;
            String user_site_id_code = pref2.getString("user_sns_key", "");
            param = param + "&sns_key=" + user_site_id_code;
            String friend_invi_key = pref2.getString("friend_invitation", "");
            param = param + "&frkey=" + friend_invi_key;

            param = param + "&ver=" + "9.0.7";

            Log.i("LOGO_ACTIVITY+TAG", "url= " + baseUrl);

            // Login id, push token, device id and the notification flag go as form fields in the
            // EUC-KR post.
            httpParams.add(new RequestParam("login_id", pref.getString("autologin_userid", "")));
            httpParams.add(new RequestParam("user_gcm", pref.getString("gcm_reg_id", "")));
            httpParams.add(new RequestParam("user_imei", pref.getString("unique_id", "")));

            httpParams.add( Boolean.valueOf(pref.getBoolean("pushNotificationFlag", false))
                    ? new RequestParam("gcm_flag", "1")
                    : new RequestParam("gcm_flag", "0"));

            try {
                Log.i("LOGO_ACTIVITY+TAG", "TaskPushProcess: " + baseUrl);
                response = AppUtils.postFormEucKr(LogoActivity.this, param, httpParams );

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (response != null) {

                // ResourceLoadTask runs on the thread pool executor, so its downloads do not wait
                // behind FontSyncTask, which uses the default serial executor.
                new ResourceLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                new FontSyncTask().execute();

                // 랜덤 id 생성
                SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                SharedPreferences.Editor editor2 = pref.edit();

                // Makes sure unique_id exists, the same rule as initAppSetup, in case this task
                // ran before that value was saved.
                String Unique_ID = pref.getString("unique_id", "");
                if (Unique_ID.isEmpty())
                {
                    editor2.putString("unique_id",
                            java.util.UUID.randomUUID().toString());

                }

                editor2.commit();

            } else {
                String msg = "샘플 서비스 접속에 실패하였습니다.\n인터넷 접속 상태를 확인하신 후 다시 시도해 주십시오";
                ToastHelper.makeText(LogoActivity.this, msg, 4000).show();
                Log.i("LOGO_ACTIVITY+TAG", "TaskPushProcess: error" );
                LogoActivity.this.finish();

            }

        }


    }

    /**
     * Prepares local storage and data, then loads remote catalogs. onPreExecute creates folders
     * and tables on the main thread, doInBackground downloads files and start-up information, and
     * onPostExecute decides whether to quit, remove the other package, force an update or go on to
     * navigation.
     */
    public class ResourceLoadTask extends AsyncTask<Void, Void, Void> {
    	public final LogoActivity activity = LogoActivity.this;

        @Override
        protected void onPreExecute() {
            progress = 1;
            progressHandler.sendEmptyMessage(0);
            // Auto-login users stop at 40 so that the login step has room left; others stop at 80.
            // For example, a user without auto-login sees the bar jump to 80 at the end of this
            // method.
            int lastProgress = getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("autologin", false) ? 40 : 80;
            progressMax = lastProgress;

            SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            // Clears the calendar grid folder once. The flag is set only when the folder exists as
            // a directory, so a missing folder means the clearing is tried again on the next
            // launch.
            if (!pref.getBoolean("photocalendar_grid_download", false))
            {

                File folder = new File(StoragePaths.calendarGridPath);
                if (folder.isDirectory())
                {
                    String[] children = folder.list();
                    for (int i = 0; i < children.length; i++)
                    {
                        (new File(folder, children[i])).delete();
                    }

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("photocalendar_grid_download", true);
                    editor.commit();
                }

            }

            // Each ensureDirectory call prepares one storage path used by a product screen. The
            // order does not matter, except that parent paths such as themePath are listed before
            // their sub-folders.
            PageRenderer.ensureDirectory(StoragePaths.appDataPath);

            PageRenderer.ensureDirectory(StoragePaths.heicPath);

            PageRenderer.ensureDirectory(StoragePaths.printPhotoPath);

            PageRenderer.ensureDirectory(StoragePaths.printPhotoPreviewPath);

            PageRenderer.ensureDirectory(StoragePaths.idPhotoPath);

            PageRenderer.ensureDirectory(StoragePaths.walletPhotoPath);

            PageRenderer.ensureDirectory(StoragePaths.walletPhotoAltPath);

            PageRenderer.ensureDirectory(StoragePaths.squarePhotoPath);

            PageRenderer.ensureDirectory(StoragePaths.partitionPhotoPath);

            PageRenderer.ensureDirectory(StoragePaths.quaneZoPath);
            PageRenderer.ensureDirectory(StoragePaths.metalFramePath);
            PageRenderer.ensureDirectory(StoragePaths.xBannerPath);
            PageRenderer.ensureDirectory(StoragePaths.elderenPath);
            PageRenderer.ensureDirectory(StoragePaths.canvasPath);
            PageRenderer.ensureDirectory(StoragePaths.stickerPPath);
            PageRenderer.ensureDirectory(StoragePaths.cardSleeveFolderPath);
            PageRenderer.ensureDirectory(StoragePaths.tincaseStickerPath);
            PageRenderer.ensureDirectory(StoragePaths.photoButtonPath);
            PageRenderer.ensureDirectory(StoragePaths.tumblerPath);
            PageRenderer.ensureDirectory(StoragePaths.cydavoPath);
            PageRenderer.ensureDirectory(StoragePaths.cydavoXmlPath);
            PageRenderer.ensureDirectory(StoragePaths.cydavoIconPath);
            PageRenderer.ensureDirectory(StoragePaths.cydavoIconXmlPath);
            PageRenderer.ensureDirectory(StoragePaths.cydavoSamplePath);
            PageRenderer.ensureDirectory(StoragePaths.previewPath);
            PageRenderer.ensureDirectory(StoragePaths.skinPath);
            PageRenderer.ensureDirectory(StoragePaths.uploadTempPath);

            PageRenderer.ensureDirectory(StoragePaths.stickerRootPath);


            PageRenderer.ensureDirectory(StoragePaths.framePath);
            PageRenderer.ensureDirectory(StoragePaths.layoutPath);
            PageRenderer.ensureDirectory(StoragePaths.fontPath);
            PageRenderer.ensureDirectory(StoragePaths.themePath);
            PageRenderer.ensureDirectory(StoragePaths.themePath + "/background");
            PageRenderer.ensureDirectory(StoragePaths.themePath + "/shadow");

            PageRenderer.ensureDirectory(StoragePaths.printFrameLibraryPath);

            PageRenderer.ensureDirectory(StoragePaths.thumbPath);

            PageRenderer.ensureDirectory(StoragePaths.cydaVan9Path);
            PageRenderer.ensureDirectory(StoragePaths.cydaVanSamplePath);
            PageRenderer.ensureDirectory(StoragePaths.cydaVan9SamplePath);

            // Session bookmarks are reset on every launch, before any product screen opens.
            BookmarkStore.initSessions();

            // sns 공유 폴더는 처음 한 번만 비운다
            for (int i = 1; i < 5; i++)
            {
                File folder = new File(StoragePaths.snsSharePaths[i]);
                if (!folder.isDirectory())
                {
                    folder.mkdir();
                }
                else
                {
                    if (!pref.getBoolean(
                            StoragePaths.snsSharePaths[i], false))
                    {
                        String[] children = folder.list();
                        for (int j = 0; j < children.length; j++)
                        {
                            File child = new File(folder, children[j]);
                            if (child.exists())
                            {
                                child.delete();
                            }
                        }

                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(StoragePaths.snsSharePaths[i], true);
                        editor.commit();

                    }
                }
            }

            PageRenderer.ensureDirectory(StoragePaths.textPath);
            PageRenderer.ensureDirectory(StoragePaths.captionSynonymPath);
            PageRenderer.ensureDirectory(StoragePaths.popularCaptionPath);
            PageRenderer.ensureDirectory(StoragePaths.captionListPath);


            PageRenderer.ensureDirectory(StoragePaths.photoPrintPath);
            PageRenderer.ensureDirectory(StoragePaths.photoPrintThumbPath);
            PageRenderer.ensureDirectory(StoragePaths.photoPrintOrderPath);


            PageRenderer.ensureDirectory(StoragePaths.photoTempPath);
            PageRenderer.ensureDirectory(StoragePaths.unsupportedFilePath);
            PageRenderer.ensureDirectory(StoragePaths.stickerEditPath);
            PageRenderer.ensureDirectory(StoragePaths.stickerShapePath);
            PageRenderer.ensureDirectory(StoragePaths.mainPagePath);
            PageRenderer.ensureDirectory(StoragePaths.stickerStoreShapePath);
            PageRenderer.ensureDirectory(StoragePaths.themeInfoPath);
            PageRenderer.ensureDirectory(StoragePaths.layoutInfoPath);
            PageRenderer.ensureDirectory(StoragePaths.coverImagePath);
            PageRenderer.ensureDirectory(StoragePaths.frameInfoPath);
            PageRenderer.ensureDirectory(StoragePaths.decoFontInfoPath);
            PageRenderer.ensureDirectory(StoragePaths.colorTableInfoPath);
            PageRenderer.ensureDirectory(StoragePaths.rebuildLibraryPath);
            PageRenderer.ensureDirectory(StoragePaths.stickerProductPath);
            PageRenderer.ensureDirectory(StoragePaths.projectPath);
            PageRenderer.ensureDirectory(StoragePaths.projectOrderPath);
            PageRenderer.ensureDirectory(StoragePaths.growthAlbumPromoPath);
            PageRenderer.ensureDirectory(StoragePaths.growthAlbumInfoPath);
            PageRenderer.ensureDirectory(StoragePaths.growthAlbumDataPath);
            PageRenderer.ensureDirectory(StoragePaths.growthAlbumExtraPath);
            PageRenderer.ensureDirectory(StoragePaths.businessCardListPath);
            PageRenderer.ensureDirectory(StoragePaths.businessCardCompanyPath);
            PageRenderer.ensureDirectory(StoragePaths.businessCardSnsPath);
            PageRenderer.ensureDirectory(StoragePaths.businessCardNamePath);
            PageRenderer.ensureDirectory(StoragePaths.approvalLinePath);
            PageRenderer.ensureDirectory(StoragePaths.bannerTemplateListPath);
            PageRenderer.ensureDirectory(StoragePaths.bannerFontPath);
            PageRenderer.ensureDirectory(StoragePaths.bannerSyncPath);
            PageRenderer.ensureDirectory(StoragePaths.sheetMusicPath);
            PageRenderer.ensureDirectory(StoragePaths.sheetMusicXmlPath);
            PageRenderer.ensureDirectory(StoragePaths.sheetMusicImagePath);
            PageRenderer.ensureDirectory(StoragePaths.sheetMusicThumbPath);
            PageRenderer.ensureDirectory(StoragePaths.sheetMusicTempPath);
            PageRenderer.ensureDirectory(StoragePaths.sheetMusicSamplePath);
            PageRenderer.ensureDirectory(StoragePaths.sheetMusicFontPath);
            PageRenderer.ensureDirectory(StoragePaths.photoFramePath);
            PageRenderer.ensureDirectory(StoragePaths.acrylicPath);
            PageRenderer.ensureDirectory(StoragePaths.keyringPath);
            PageRenderer.ensureDirectory(StoragePaths.badgePath);
            PageRenderer.ensureDirectory(StoragePaths.posterPath);
            PageRenderer.ensureDirectory(StoragePaths.postcardPath);
            PageRenderer.ensureDirectory(StoragePaths.photoCardPath);
            PageRenderer.ensureDirectory(StoragePaths.magnetPath);
            PageRenderer.ensureDirectory(StoragePaths.standPath);
            PageRenderer.ensureDirectory(StoragePaths.coasterPath);
            PageRenderer.ensureDirectory(StoragePaths.mousePadPath);
            PageRenderer.ensureDirectory(StoragePaths.clockPath);
            PageRenderer.ensureDirectory(StoragePaths.cushionPath);
            PageRenderer.ensureDirectory(StoragePaths.blanketPath);
            PageRenderer.ensureDirectory(StoragePaths.ecoBagPath);
            PageRenderer.ensureDirectory(StoragePaths.tshirtPath);
            PageRenderer.ensureDirectory(StoragePaths.maskFolderPath);
            PageRenderer.ensureDirectory(StoragePaths.maskSamplePath);
            PageRenderer.ensureDirectory(StoragePaths.maskXmlPath);
            PageRenderer.ensureDirectory(StoragePaths.lowResImagePath);
            // Copies the bundled empty image to emptyImagePath on every launch, overwriting it, in
            // 1024-byte chunks. A failure is printed and start-up goes on.
            try {
                // 빈 이미지 파일 저장
                InputStream iN = getAssets().open("utils/empty_image.png");
                File applICON = new File(String.format(StoragePaths.emptyImagePath));
                FileOutputStream fout = new FileOutputStream(applICON);
                int read = -1;
                byte[] buffer = new byte[1024];
                while ((read = iN.read(buffer)) != -1) {
                    fout.write(buffer, 0, read);
                }
                iN.close();
                fout.flush();
                fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Clears the shared photo book lists so that no selections from an earlier run are
            // left.
            PhotoBookRegistry.photoFiles.clear();
            PhotoBookRegistry.usageEntries.clear();

            // Each adapter is opened, creates or upgrades its own tables, and has its database
            // closed before the next one opens.
            final CartStore cart_dbHelper = new CartStore(LogoActivity.this);
            cart_dbHelper.open();
            // Each adapter's tables are created, when missing, on every launch before fresh data is loaded.
            cart_dbHelper.createOrUpgradeTables();
            cart_dbHelper.db.close();

            final StickerDbAdapter sticker_dbhelper = new StickerDbAdapter(LogoActivity.this);
            sticker_dbhelper.open();
            sticker_dbhelper.createTables();
            sticker_dbhelper.database.close();

            FrameDb frame_dbhelper = new FrameDb(LogoActivity.this);
            frame_dbhelper.open();
            frame_dbhelper.createTable();
            frame_dbhelper.db.close();

            LayoutDbAdapter layout_dbhelper = new LayoutDbAdapter(LogoActivity.this);
            layout_dbhelper.open();
            layout_dbhelper.createTables();
            layout_dbhelper.db.close();

            FontDb font_dbhelper = new FontDb(LogoActivity.this);
            font_dbhelper.open();
            font_dbhelper.createTable();
            font_dbhelper.db.close();

            // FONT_NEW_INFO 테이블이 없으면 생성
            SQLiteOpenHelper font_new_dbhelper = new FontNewDb.FontNewDbHelper(LogoActivity.this);

            SQLiteDatabase db = font_new_dbhelper
                    .getWritableDatabase();
            // Looks up sqlite_master for the table name, and creates FONT_NEW_INFO only when the
            // lookup returns no rows. The same check guards the raw-helper tables below.
            Cursor cursor = db.query(true, "sqlite_master",
                    new String[] { "name" }, "name='FONT_NEW_INFO'", null,
                    null, null, null, null);

            if (cursor.getCount() == 0) {

                db.execSQL(" create table if not exists FONT_NEW_INFO (idx integer primary key, idcode char(200), code char(200), name char(200), font_file char(200), img_file char(200), version integer, usefull integer, islocal integer default 1 )");
            }
            cursor.close();
            font_new_dbhelper.close();

            final ThemeDbAdapter t_dbHelper = new ThemeDbAdapter(LogoActivity.this);
            t_dbHelper.open();
            t_dbHelper.createOrUpgradeTable();
            t_dbHelper.database.close();

            final CydaVoThemeDbAdapter p_dbHelper = new CydaVoThemeDbAdapter(LogoActivity.this);
            p_dbHelper.open();
            p_dbHelper.ensureTable();
            p_dbHelper.database.close();

            // LIBRARY_LIKE 테이블이 없으면 생성
            SQLiteOpenHelper like_f_dbhelper = new LibraryLikeDb(LogoActivity.this);
            SQLiteDatabase db2 = like_f_dbhelper.getWritableDatabase();
            Cursor cursor2 = db2.query(true, "sqlite_master",
                    new String[] { "name" }, "name='LIBRARY_LIKE'", null,
                    null, null, null, null);

            if (cursor2.getCount() == 0) {

                // Unlike FONT_NEW_INFO, this statement has no "if not exists", so it relies only
                // on the sqlite_master check above it.
                db2.execSQL(" create table LIBRARY_LIKE (idx integer primary key autoincrement, flid integer )");
            }
            cursor2.close();
            like_f_dbhelper.close();

            final CalendarThemeDb cal_dbHelper = new CalendarThemeDb(LogoActivity.this);
            cal_dbHelper.open();
            cal_dbHelper.createTable();
            cal_dbHelper.db.close();

            // INSTAGRAMBOOK_THEME_INFO 테이블이 없으면 생성
            final SQLiteOpenHelper ins_dbHelper = new InstagramBookDb.InstagramBookDbHelper(LogoActivity.this);
            SQLiteDatabase ins_db = ins_dbHelper.getWritableDatabase();
            Cursor ins_cursor = ins_db.query(true, "sqlite_master",
                    new String[] { "name" }, "name='INSTAGRAMBOOK_THEME_INFO'", null,
                    null, null, null, null);

            if (ins_cursor.getCount() == 0) {
                ins_db.execSQL(" create table INSTAGRAMBOOK_THEME_INFO (idx integer primary key, name char(200), path char(200), type char(200), size float, version integer, hot integer, status integer default 0, islocal integer default 0 )");
            }
            ins_cursor.close();
            ins_dbHelper.close();

            // 선택사진 테이블이 없으면 생성
            SQLiteOpenHelper photo_selected_dbhelper = new PhotoSelectedDbAdapter.PhotoSelectedDbHelper(
                    LogoActivity.this);

            SQLiteDatabase select_db = photo_selected_dbhelper
                    .getWritableDatabase();
            Cursor select_cursor = select_db.query(true, "sqlite_master",
                    new String[] { "name" }, "name='PHOTOSELECT_INFO'", null,
                    null, null, null, null);

            if (select_cursor.getCount() == 0) {

                select_db.execSQL(" create table PHOTOSELECT_INFO (idx integer primary key, type integer)");
            }
            select_cursor.close();

            // The same helper holds two tables. The database stays open for the second check and
            // is closed only after both.
            Cursor select_cursor2 = select_db.query(true, "sqlite_master",
                    new String[] { "name" }, "name='PHOTOSELECT_ID_INFO'", null,
                    null, null, null, null);

            if (select_cursor2.getCount() == 0) {

                select_db.execSQL("create table PHOTOSELECT_ID_INFO (idx integer primary key autoincrement,  product_type integer,  type integer,  thumbids long,  islow boolean default 0,  pageno integer,  imageno integer )");
            }
            select_cursor2.close();

            photo_selected_dbhelper.close();

            // Jumps the bar to this stage's target now that the local setup is done.
            progress = progressMax;
            progressHandler.sendEmptyMessage(0);

        }

        @Override
        protected Void doInBackground(Void... params) {
            LogoActivity activity = LogoActivity.this;

            // 파일이 없을 때만 다운로드
            try {
                // Opening the file only tests whether it exists: FileNotFoundException triggers
                // the download. Each catalog is fetched only when it is missing and is never
                // refreshed here.
                new FileInputStream(CaseCatalog.getCaseListPath(activity));
            } catch (FileNotFoundException e) {
                AppUtils.getServerUrl(activity);
                AppUtils.downloadFile("https://app.example//download/mobilecover/mobilecover1.1.xml", CaseCatalog.getCaseListPath(activity));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            try {
                new FileInputStream(CaseCatalog.getImageListPath(activity));
            } catch (FileNotFoundException e) {
                AppUtils.getServerUrl(activity);
                AppUtils.downloadFile("https://app.example//download/mobilecover/mobilecover_img.xml", CaseCatalog.getImageListPath(activity));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            try {
                new FileInputStream(CydaVanManager.getThemeListPath(activity));
            } catch (FileNotFoundException e) {
                AppUtils.getServerUrl(activity);
                AppUtils.downloadFile("https://app.example//download/mobilecover_s2/mobilecover.asp", CydaVanManager.getThemeListPath(activity));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            try {
                new FileInputStream(CydaVanManager.getImageListPath(activity));
            } catch (FileNotFoundException e) {
                AppUtils.getServerUrl(activity);
                AppUtils.downloadFile("https://app.example//download/mobilecover_s2/mobilecover_img.asp", CydaVanManager.getImageListPath(activity));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // After the four case catalogs, the target rises by 5. For example, it goes from 80 to
            // 85 for a user without auto-login.
            progressMax += 5;
            AppUtils.getServerUrl(activity);
            try {
                // The idphoto, wallet, polaroid, square and partition files follow the same
                // download-if-missing rule. Their local paths are built from the download URL by
                // each product's helper.
                new FileInputStream(PhotoService.buildIconUrl("https://app.example//download/idphoto/idphoto.asp"));
            } catch (FileNotFoundException e) {
                AppUtils.downloadFile("https://app.example//download/idphoto/idphoto.asp",
                        PhotoService.buildIconUrl("https://app.example//download/idphoto/idphoto.asp"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            AppUtils.getServerUrl(activity);
            try {
                new FileInputStream(WalletXml.getXmlPath("https://app.example//download/wallet/wallet.xml"));
            } catch (FileNotFoundException e) {
                AppUtils.downloadFile("https://app.example//download/wallet/wallet.xml",
                        WalletXml.getXmlPath("https://app.example//download/wallet/wallet.xml"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            AppUtils.getServerUrl(activity);
            try {
                new FileInputStream(PolaroidUtils.getXmlPath("https://app.example//download/polaroid/polaroid.xml"));
            } catch (FileNotFoundException e) {
                AppUtils.downloadFile("https://app.example//download/polaroid/polaroid.xml",
                        PolaroidUtils.getXmlPath("https://app.example//download/polaroid/polaroid.xml"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            AppUtils.getServerUrl(activity);
            try {
                new FileInputStream(PrintSquareUtils.localXmlPath("https://app.example//download/square/square.xml"));
            } catch (FileNotFoundException e) {
                AppUtils.downloadFile("https://app.example//download/square/square.xml",
                        PrintSquareUtils.localXmlPath("https://app.example//download/square/square.xml"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            AppUtils.getServerUrl(activity);
            try {
                new FileInputStream(PartitionLoader.localXmlPath("https://app.example//download/partition/partition.xml"));
            } catch (FileNotFoundException e) {
                AppUtils.downloadFile("https://app.example//download/partition/partition.xml",
                        PartitionLoader.localXmlPath("https://app.example//download/partition/partition.xml"));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            progressMax += 5;
            // Start-up information loads here, after the catalogs, so prices and version rules are
            // set before onPostExecute checks startInfoLoaded.
            loadStartInformation();
            progressHandler.sendEmptyMessage(0);
            PageRenderer.ensureDirectory(StoragePaths.textPath);
            new File(StoragePaths.textboxXmlPath);
            AppUtils.getServerUrl(LogoActivity.this);
            // From here on, files are downloaded on every launch regardless of local copies: the
            // textbox layout, photo frame lists, mask and photo card configs.
            AppUtils.downloadFile("https://app.example//download/textbox/horizontal_11pt.xml", StoragePaths.textboxXmlPath);
            AppUtils.getServerUrl(LogoActivity.this);
            String frameXmlPath = StoragePaths.photoFramePath + "photoframe2.xml";
            AppUtils.downloadFile("https://app.example//download/photoframe/photoframe2.xml", frameXmlPath);
            AppUtils.getServerUrl(LogoActivity.this);
            androidx.fragment.app.UrlAndDownload.download(new StringBuilder(), StoragePaths.photoFramePath, "library.category.xml",
                    "https://app.example//download/photoframe_library/library.category.xml");
            AppUtils.getServerUrl(LogoActivity.this);
            AppUtils.downloadFile("https://app.example//download/photoframe_library/library.xml", StoragePaths.photoFramePath + "library.xml");
            // Only logs the photo frame sources and targets as one comma-separated line.
            StringBuilder builder = new StringBuilder();
            builder.append("https://app.example//download/photoframe/photoframe2.xml");
            builder.append(", ");
            builder.append(frameXmlPath);
            builder.append(", ");
            builder.append("https://app.example//download/photoframe_library/library.category.xml");
            builder.append(", ");
            Log.i("download_url",
                    builder.append("https://app.example//download/photoframe_library/library.xml").toString());
            new ArrayList<>();
            AppUtils.getServerUrl(LogoActivity.this);
            androidx.fragment.app.UrlAndDownload.download(new StringBuilder(), StoragePaths.maskFolderPath, "config.asp",
                    "https://app.example/download/mask_s1/config.asp");
            new ArrayList<>();
            AppUtils.getServerUrl(LogoActivity.this);
            androidx.fragment.app.UrlAndDownload.download(new StringBuilder(), StoragePaths.photoCardPath, "config.asp",
                    "https://app.example//download/photocard_s2/config.asp");
            // Each loader is called with true after its config files are downloaded.
            ConfigLoader.loadSizeOptions(LogoActivity.this, true);
            MagnetConfigLoader.loadOptionKeys(LogoActivity.this, true);
            ProductConfigLoader.loadProductNames(LogoActivity.this, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Decides the exit from the splash screen. It runs on the main thread after all
            // downloads and after loadStartInformation.
            super.onPostExecute(result);
            // Start-up information that failed to load ends the launch with the connection-failure
            // toast.
            if (!startInfoLoaded) {
                ToastHelper.makeText(LogoActivity.this,
                        "샘플 서비스 접속에 실패하였습니다.\n인터넷 접속 상태를 확인하신 후 다시 시도해 주십시오",
                        4000).show();
                Log.i("LOGO_ACTIVITY+TAG", "asyncProductPrice: error");
                LogoActivity.this.finish();
            } else {
                PackageManager packageManager = getPackageManager();
                boolean storyboardInstalled = true;
                try {
                    // Checks whether the separate package named here is installed. If it is, a
                    // message dialog is shown and StoryboardUninstallDismissListener acts when it
                    // closes, before any update check.
                    packageManager.getPackageInfo("fenralix.storyboard", 1);
                } catch (PackageManager.NameNotFoundException e) {
                    storyboardInstalled = false;
                }
                Dialog dialog;
                DialogInterface.OnDismissListener listener;
                if (storyboardInstalled) {
                    dialog = new OkMessageDialog(LogoActivity.this,
                            "샘플앱 정식 버전이 설치 되어\n\n베타 버전의 삭제를 진행합니다.");
                    dialog.show();
                    listener = new StoryboardUninstallDismissListener(this);
                } else {
                    // With no forced update, the login state is settled and navigation is
                    // scheduled. Otherwise ForceUpdateDialog opens and LogoMarketDismissListener
                    // acts when it closes.
                    if (updateNotRequired) {
                        progress = progressMax;
                        progressHandler.sendEmptyMessage(0);
                        SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // Auto-login users get LogoStartTaskRunnable after 100 ms. Others are
                        // marked logged out with guest set to "0". Either way progressMax is set
                        // to 100 further down in this same call.
                        if (pref.getBoolean("autologin", false)) {
                            progressMax = 80;
                            new Handler().postDelayed(new LogoStartTaskRunnable(this), 100L);
                        } else {
                            AppUtils.setLoginStatus(getApplicationContext(), false);
                            Context context = getApplicationContext();
                            SharedPreferences appPref = context.getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                            SharedPreferences.Editor appEditor = appPref.edit();
                            if (!appPref.getBoolean("autologin", false)) {
                                appEditor.putString("guest", "0");
                            }
                            appEditor.apply();
                        }
                        // This reads the same in-memory preferences that apply just updated, so an
                        // earlier guest session of "1" is still seen only when auto-login is on.
                        // Login status is then cleared, along with everything but the user id.
                        if (pref.getString("guest", "0").equals("1")) {
                            String userId = pref.getString("autologin_userid", "");
                            AppUtils.setLoginStatus(LogoActivity.this, false);
                            SharedPreferences.Editor guestEditor = getSharedPreferences("fenralix_photo", MODE_PRIVATE)
                                    .edit();
                            guestEditor.putString("autologin_userid", userId);
                            guestEditor.putString("login_password", "");
                            guestEditor.putString("username", "");
                            androidx.appcompat.widget.PrefsAndText.putTwoAndCommit(guestEditor, "user_email", "", "user_mobile", "");
                        }
                        // loginstatus simply copies autologin, which navigationHandler reads to
                        // pick the login or guest event URL.
                        editor.putBoolean("loginstatus", pref.getBoolean("autologin", false));
                        editor.commit();
                        progressMax = 100;
                        progress = 100;
                        progressHandler.sendEmptyMessage(0);
                        // Navigation is tried 500 ms later, and from then on every 100 ms until
                        // navigationReady is set.
                        navigationHandler.sendEmptyMessageDelayed(0, 500L);
                        return;
                    }
                    dialog = new ForceUpdateDialog(LogoActivity.this,
                            "새로운 버젼이 업데이트 되었습니다. \n\n플레이스토어로 이동합니다.",
                            AppUtils.getScreenWidth(LogoActivity.this));
                    dialog.show();
                    listener = new LogoMarketDismissListener(this);
                }
                dialog.setOnDismissListener(listener);
            }
        }

    }

    /**
     * Request codes that take handlePermissionResult through its steps: 3 for network, 0 for
     * storage or images, 4 for notifications, 2 for phone state.
     */
    private static final int PERMISSION_REQUEST_CALLBACK = 3;
    private static final int READ_PHONE_STATE_REQUEST_CALLBACK = 2;
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CALLBACK = 0;
    private static final int NOTIFICATION_REQUEST_CALLBACK = 4;
    /**
     * Starts the permission chain. Below Android 6.0 permissions are granted at install, so setup
     * runs at once. Otherwise the network permissions are checked first.
     */
    public final void checkPermissions() {

        // 6.0 이전 버전은 설치만 해도 권한충족처리
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            initAppSetup();

            String msg = (!trackStarted) ? "Track starting now..." : "Track is already started.";

            trackStarted = true;

            Log.i("start_track", msg);

            return;
        }

        // 앱을 실행하기 위해 필요한 권한을 나열
        String[] requiredPermissions = {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE
        };

        // 거부되어 있는 권한을 체크
        if (!hasAllPermissions(requiredPermissions)) {
            // Internet and network-state permissions are normal permissions granted at install, so
            // on most devices the else branch runs and the chain goes straight on to storage.
            requestPermissions(PERMISSION_REQUEST_CALLBACK, (arg, arg1) -> {handlePermissionResult(arg, arg1);  }, requiredPermissions);
        } else {
            // 이미 권한이 있는 경우 콜백 함수를 직접 호출
            handlePermissionResult(true, PERMISSION_REQUEST_CALLBACK);
        }
    }

    /**
     * Central step of the chain. A granted network step asks for storage (on SDK 33 or later,
     * images), which leads to notifications on SDK 33 or later and then phone state. Phone state
     * calls initAppSetup whatever the answer. A refusal at the network, storage or notification
     * step breaks out and finishes the activity.
     */
    public final void handlePermissionResult(boolean allGranted, int requestCode)
    {

        switch (requestCode)
        {
            case WRITE_EXTERNAL_STORAGE_REQUEST_CALLBACK:
                if (allGranted) {
                    // On SDK 33 or later, notification permission is asked for before phone state.
                    // Below 33, phone state follows storage directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Android 13 이상: POST_NOTIFICATIONS 권한 요청
                        String POST_NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;
                        if (!hasPermission(POST_NOTIFICATIONS)) {
                            requestPermissions(NOTIFICATION_REQUEST_CALLBACK, (arg, arg1) -> {handlePermissionResult(arg, arg1);  }, POST_NOTIFICATIONS);
                            return;
                        }
                        // 이미 권한이 있으면 바로 콜백 호출
                        handlePermissionResult(true, NOTIFICATION_REQUEST_CALLBACK);
                        return;
                    }
                    requestPhoneStatePermission();
                    return;
                }
                break;
            // The result is ignored here: setup runs whether or not phone-state access was
            // granted.
            case READ_PHONE_STATE_REQUEST_CALLBACK:
                initAppSetup();
                return;
            case PERMISSION_REQUEST_CALLBACK:
                if (allGranted) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    {
                        // Android 13 이상: READ_MEDIA_IMAGES 권한 요청
                        String READ_MEDIA_IMAGES = Manifest.permission.READ_MEDIA_IMAGES;

                        if (!hasPermission(READ_MEDIA_IMAGES)) {
                            requestPermissions(WRITE_EXTERNAL_STORAGE_REQUEST_CALLBACK, (arg, arg1) -> {handlePermissionResult(arg, arg1);  }, READ_MEDIA_IMAGES);
                        } else {
                            // 권한이 이미 허용된 경우
                            handlePermissionResult(true, WRITE_EXTERNAL_STORAGE_REQUEST_CALLBACK);
                        }
                    } else
                    {
                            // Android 12 이하: READ_EXTERNAL_STORAGE 및 WRITE_EXTERNAL_STORAGE 권한 요청
                            String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
                            String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                            if (!hasAllPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)) {
                                // 권한이 허용되지 않은 경우 요청
                                requestPermissions(WRITE_EXTERNAL_STORAGE_REQUEST_CALLBACK, (arg, arg1) -> {handlePermissionResult(arg, arg1);  }, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
                            } else {
                                // 권한이 이미 허용된 경우
                                handlePermissionResult(true, WRITE_EXTERNAL_STORAGE_REQUEST_CALLBACK);
                            }
                    }

                    // Already-granted steps call the handler recursively, so initAppSetup may have
                    // run before this log line. When a request dialog is open, the log comes
                    // first.
                    String msg2 = (!trackStarted) ? "Track starting now..." : "Track is already started.";

                    trackStarted = true;

                    Log.i("start_track", msg2);

                    return;
                }
                break;
            case NOTIFICATION_REQUEST_CALLBACK:
                if (allGranted) {

                    requestPhoneStatePermission();
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only through a break, which means the user refused a required step.
        finish();
    }

    /**
     * Last step of the chain. It either asks for phone-state access or, when access is already
     * held, goes straight to the phone-state case.
     */
    public final void requestPhoneStatePermission() {
        if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            requestPermissions(READ_PHONE_STATE_REQUEST_CALLBACK, (arg, arg1) -> {handlePermissionResult(arg, arg1);  }, Manifest.permission.READ_PHONE_STATE);
        } else {
            handlePermissionResult(true, READ_PHONE_STATE_REQUEST_CALLBACK);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("LOGO_ACTIVITY+TAG", "onDestroy: ===========================================================================");
        // Clears first_use so that the fresh-install check in onCreate runs only until this screen
        // has been destroyed once.
        helper.putPreference("first_use", Boolean.FALSE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 starts the whole permission chain again from checkPermissions. Other
        // codes are passed on to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    int urGrantResult = grantResults[0];
                }
                checkPermissions(); // 권한 다시 확인
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Syncs the font table with the current font list: it merges database rows with the list,
     * downloads the .ttf and .png files for fonts that are new or changed, and then rewrites the
     * FONT_INFO rows on the main thread.
     */
    public class FontSyncTask extends AsyncTask<Void, Void, Void>
    {

        /**
         * Rows read from FontDb. Entries are matched across lists by their version field.
         */
        public ArrayList<Settings> dbItems;

        /**
         * Merged result. Both the download loop and onPostExecute read it, and onPostExecute runs
         * only after doInBackground has finished.
         */
        public ArrayList<Settings> finalItems = new ArrayList<Settings>();

        /**
         * Set only when the whole download loop ends. onPostExecute writes the table only when it
         * is true.
         */
        public boolean complete = false;

        @Override
        protected Void doInBackground(Void... nothing)
        {

            // 폰트목록 조회
            ArrayList<Settings> systemItems = new app.catalog3.SystemFontLoader(LogoActivity.this).fonts;

            FontDb dbHelper = new FontDb(LogoActivity.this);
            dbHelper.open();
            dbItems = dbHelper.getFonts();
            dbHelper.db.close();

            // 로컬 DB에 있던 폰트
            boolean contains = false;
            // For each database font, the list entry with the same version wins if its mode is
            // higher and is marked with volume 1 for download; otherwise the database row is kept.
            // For example, a row with version 5 and mode 2 is replaced by a list entry with
            // version 5 and mode 3. Rows absent from the list are kept as they are.
            for (Settings dbElement : dbItems)
            {
                contains = false;
                for (Settings systemElement : systemItems)
                {
                    if (dbElement.version == systemElement.version)
                    {
                        contains = true;
                        if (dbElement.mode < systemElement.mode)
                        {
                            systemElement.volume = 1;
                            finalItems.add(systemElement);
                        }
                        else
                        {
                            finalItems.add(dbElement);
                        }
                        break;
                    }
                }
                if (contains == false)
                {
                    finalItems.add(dbElement);

                }
            }

            // 로컬 DB에 없던 폰트(새로 추가된)
            for (Settings systemElement : systemItems)
            {
                contains = false;

                for (Settings finalElement : finalItems)
                {

                    if (finalElement.version == systemElement.version)
                    {

                        contains = true;
                        break;
                    }
                }

                if (!contains)
                {

                    systemElement.quality = 2;
                    systemElement.volume = 3;
                    finalItems.add(systemElement);
                }
            }

            // 트루타입, 이미지파일 다운로드
            String ttfFileURL = null;
            String imgFileURL = null;
            String localFile = null;

            for (Settings finalElement : finalItems)
            {

                // Fonts with volume 0 are skipped unless marked new with quality 2, so unchanged
                // fonts cost no network calls.
                if (finalElement.quality != 2 && finalElement.volume == 0)
                {
                    continue;
                }

                ttfFileURL = String.format("https://app.example//download/font/ttf/%s.ttf", finalElement.author);

                localFile = String.format("%s/%s.ttf", StoragePaths.fontPath, finalElement.author); // 폰트 파일 저장 패스
                // The .ttf is downloaded when missing locally or when volume is non-zero. The file
                // name is the font's author field, used both in the URL and in the local path.
                if (!androidx.lifecycle.NodeAndFile.exists(localFile) || finalElement.volume != 0)
                {
                    AppUtils.downloadFile(ttfFileURL, localFile);
                }

                imgFileURL = String.format("https://app.example//download/font/image/%s.png", finalElement.author);

                localFile = String.format("%s/%s.png", StoragePaths.fontPath, finalElement.author);
                // The preview .png follows the same rule: it is skipped only when present and
                // volume is 0.
                if (androidx.lifecycle.NodeAndFile.exists(localFile) && finalElement.volume == 0)
                {
                    continue;
                }
                AppUtils.downloadToFile(imgFileURL, localFile);
            }

            complete = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void unuseable)
        {
            super.onPostExecute(unuseable);
            // Only a completed sync rewrites the table. If doInBackground threw, the stored rows
            // stay as they were.
            if (complete)
            {
                SQLiteOpenHelper dbHelper = new FontDb.FontDbHelper(LogoActivity.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                for (Settings element : finalItems)
                {
                    // Resets the download markers before saving, so the next launch treats these
                    // fonts as current.
                    element.volume = 0;
                    element.quality = 0;
                    // Each row is replaced by deleting on idx and inserting again, so a font
                    // already present is never doubled.
                    db.delete("FONT_INFO", "idx=" + element.version, null);

                    ContentValues values = new ContentValues();
                    // idx holds the version field and name holds the path field. The helper calls
                    // fill the remaining columns from author and mode.
                    values.put("idx", Integer.valueOf(element.version));
                    values.put("name", element.path);
                    ContentValuesHelper.put(values, "path", element.author, "updatedate");
                    util.ContentValuesHelper.putCountAndType(element.mode, values, "version", 2, "islocal");
                    db.insert("FONT_INFO", null, values);
                }
                dbHelper.close();
            }
        }

    }

}
