/*
 * Runs the app's home screen. A WebView shows server-built menu pages, and taps inside those pages
 * come back through a JavaScript bridge as product codes; each code opens the matching native
 * editor, a download dialog or a cart task. onCreate wires up the drawer, toolbar, search box and
 * WebView, and loadMenuPage builds each menu URL from the shared "fenralix_photo" preferences:
 * login id, SNS keys, notification flag and any pending post_data. Those preferences also hold the
 * login state: the logout paths clear it, and onResume reloads the menu page when it no longer
 * matches the state the page was built with. onActivityResult routes file-chooser picks back to
 * the page and lets child screens choose the next menu page.
 */
package fenralix.app;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.quasaria.AluminumCatalog;
import app.printsquare.PrintSquareUtils;
import app.photo.PhotoService;
import wallet.WalletXml;
import app.velrovia.support.VelroViaConfigLoader;
import app.velrovia.support.VelroViaDownloadDialog;
import app.product.ProductConfigLoader;
import app.catalog3.CaseCatalog;
import app.catalog3.CydaVanManager;
import app.catalog3.PhotoFrameCatalog;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.cart.CartStore;
import app.download2.DownloadDialog;
import app.download2.ProductCatalog;
import app.upload.CartConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.HomeMenuDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.PushConsentDialog;
import app.upload.ReviewDialog;
import app.fcm.FCMMessageDialog;
import quanezo.download.ProductListParser;
import app.upload.ConfirmDialog;
import app.print.ProductDownloadDialog;
import app.polaroid.PolaroidUtils;
import app.network.EventWebHandler;
import app.network.KakaoSignOutLogFirst;
import app.network.KakaoSignOutLogFourth;
import app.network.KakaoSignOutLogSecond;
import app.network.KakaoSignOutLogThird;
import app.network.MainEditorActionListener;
import app.network.MainFocusListener;
import app.network.MainLayoutListener;
import app.network.MainMessageHandler;
import app.network.MainScrollTouchListener;
import app.network.MainSearchDeleteCallback;
import app.network.MainSearchTouchListener;
import app.model.BookResource;
import app.model.BookmarkStore;
import app.model.OrderItem;
import vallalix.VallaLixConfig;
import app.partition.download.PartitionDownloadDialog;
import app.partition.download.PartitionLoader;
import app.cydavan.download.CydaVanDownloadDialog;
import app.cydavan.download.CydaVanHardBumperDownloadDialog;
import app.polaroid.PolaroidDialog;
import norvevex.PrintProductDownloadDialog;
import search.RecentSearchAdapter;
import app.printsquare2.PrintDownloadDialog;
import app.sticker2.StickerCatalog;
import toast.ToastHelper;
import ui.DesignIdUpdateDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nhn.android.naverlogin.OAuthLogin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.airophotobook.AiroDesignSelectActivity;
import fenralix.app.aluminum.AluminumFrameDesignSelectActivity;
import fenralix.app.velrovia.VelroViaDesignSelectActivity;
import fenralix.app.canvas.CanvasFrameDesignSelectActivity;
import fenralix.app.diagonal.DiagonalFrameDesignSelectActivity;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.probook.GalriLioDesignSelectActivity;
import fenralix.app.quanezo.QuaneZoSelectActivity;
import fenralix.app.instagrambook.InstagramBookThemeMainActivity;
import fenralix.app.dravelin.DraveLinDesignSelectActivity;
import fenralix.app.longsticker.LongStickerDesignSelectActivity;
import fenralix.app.mask.MaskDownloadDialog;
import fenralix.app.mask.MaskSelectImageActivity;
import fenralix.app.mask.MaskXmlLoader;
import fenralix.app.metalframe.MetalFrameDesignSelectActivity;
import fenralix.app.elderen.EldeRenDesignSelectActivity;
import fenralix.app.vallalix.VallaLixEditActivity;
import fenralix.app.vallalix.VallaLixSizeLayoutActivity;
import fenralix.app.newcalendar.CalendarDesignSelectActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_DesignSelectActivity;
import fenralix.app.newphotobook.PhotoBookDesignSelectActivity;
import fenralix.app.newphotoframe.PhotoFrameDesignSelectActivity;
import fenralix.app.output.OutputDesignSelectActivity;
import fenralix.app.output.designid.DesignIDSelectActivity;
import fenralix.app.cydavan.CydaVan9SelectActivity;
import fenralix.app.cydavan.CydaVanSelectActivity;
import fenralix.app.photobtn.PhotoBtnDesignSelectActivity;
import fenralix.app.photocard.PhotocardOptionActivity;
import fenralix.app.photoframe.PhotoFrameMainActivity;
import fenralix.app.cydavo.CydaVoThemeMainActivity;
import fenralix.app.photoprint.PhotoGalleryActivity;
import fenralix.app.photoprint.PhotoSelectMainActivity;
import fenralix.app.photoprint.id.ProductIDSelectActivity;
import fenralix.app.photoprint.partition.ProductPartitionSelectActivity;
import fenralix.app.photoprint.polaroid.ProductPolaroidSelectActivity;
import fenralix.app.photoprint.square.ProductSquareSelectActivity;
import fenralix.app.photoprint.wallet.ProductWalletSelectActivity;
import fenralix.app.sticker.StickerDesignSelectActivity;
import fenralix.app.sticker.StickerDesignUpdateActivity;
import fenralix.app.sticker.StickerProject;
import fenralix.app.sticker.smattok.SmarttokDesignSelectActivity;
import fenralix.app.sticker.tincase.StickerTincaseDesignSelectActivity;
import fenralix.app.transparentphotocard.TransparentPhotoCardOptionActivity;
import fenralix.app.tumbler.TumblerDesignSelectActivity;
import fenralix.app.xbanner.XbannerDesignSelectActivity;

/**
 * Extends the gallery activity and acts as click, touch and home-menu listener. A single onClick
 * serves all the toolbar and drawer buttons registered in onCreate by switching on the view id.
 */
public class MainHomeActivity extends PhotoGalleryActivity implements View.OnClickListener, View.OnTouchListener, HomeMenuDialog.HomeMenuListener 
{
    public static final int defaultPage = 0;
    public LinearLayout deliveryMenu;
    public LinearLayout questionMenu;
    public LinearLayout snsMenu;
    public LinearLayout eventMenu;
    public RelativeLayout cartMenu;
    public RelativeLayout mainToolbar;
    public LinearLayout commonLoginMenu;
    public LinearLayout signupMenu;
    public LinearLayout loginBeforeLayout;
    public LinearLayout loginAfterLayout;
    public LinearLayout accountManageMenu;
    public LinearLayout logoutMenu;
    public LinearLayout bottomNavigation;
    public TextView notificationCount;
    public EditText searchEdit;
    public RecyclerView searchHistoryList;
    public LinearLayout contentLayout;
    public LinearLayout menuLayout;
    public LinearLayout searchLayout;
    public WebView webView;
    /**
     * Pending WebView file-chooser callback. onShowFileChooser sets it, and onActivityResult
     * clears it right after passing it one value, so each chooser request is answered once.
     */
    public ValueCallback<Uri[]> uploadCallback;
    /**
     * Created in onCreate. Its message 0, sent with a delay by onBackPressed, resets both
     * back-press flags, so a second press counts only within that delay.
     */
    public Handler flagHandler;
    public DrawerLayout drawerLayout;
    /**
     * Read from the "fromcart" extra in onCreate. When true, cancelling or closing a pcms edit
     * opens the cart screen and finishes this activity instead of rewinding the WebView history.
     */
    public boolean fromCart;
    /**
     * From the "photoBookIdx" extra. When it is non-zero, CartSaveTask names the downloaded
     * preview after this value instead of after the current time.
     */
    public long photoBookIdx;
    /**
     * Opened in onCreate and kept open until onDestroy. It supplies the unread-message count for
     * the badge and the SEARCH_HISTORY table used by the search box and the delete-all button.
     */
    public CartStore dbHelper;
    /**
     * Backs the recent-search list. The delete-all button clears its items directly after emptying
     * the table.
     */
    public RecentSearchAdapter searchHistoryAdapter;
    public BroadcastReceiver messageReceiver;
    public SharedPreferences prefs;
    public boolean backPressedOnce = false;//뒤로가기버튼을 연타하는 경우에의한 오작동을 예방하기 위한 Flag
    public boolean backDialogShown = false;//편집 취소 확인창을 이미 띄운 경우 true
    /**
     * Set when a returned menu choice forces a fresh login. The next loadMenuPage call resets it
     * and, for that one load, leaves the stored post_data out of the URL.
     */
    public boolean loginRequested = false;
    public float dragOffset = 0.0f;
    /**
     * True while the WebView shows a main menu page. loadMenuPage and the page-start check in
     * FenralixWebViewClient set it, and performSearch clears it.
     */
    public boolean isMainPage = true;


/**
 * Started once at the end of onCreate. It runs reloadPhotos(1) on an AsyncTask worker thread so
 * loading the list does not block the main thread. Its pre and post hooks are empty, so nothing on
 * screen changes when it finishes.
 */
public class InitialLoadTask extends AsyncTask<Void, Void, Void>
{
    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected Void doInBackground(Void ... params)
    {
        // 목록을 불러옵니다.
        reloadPhotos(1);

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
    }
}


/**
 * Handles three kinds of result, checked in this order: the WebView file chooser (request 4), the
 * return from the system notification settings (request 33), and menu choices that child screens
 * send back as a "MENU" extra. Only the last kind requires RESULT_OK and a non-null intent; the
 * first two act on any result code.
 */
@Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent){
   super.onActivityResult(requestCode, resultCode, intent);

    // 파일 선택 결과
    if (requestCode == 4) {
        // A null intent means the chooser closed without data. The page then receives null, and
        // the callback is still answered so the WebView can open another chooser later.
        if (intent != null) {
            Uri[] results = null;
            try{
                // Only a successful pick with a waiting callback is read; any other case answers
                // with an empty array. Multi-select results arrive as ClipData, which is checked
                // first, and a single pick arrives as the data string. If both are missing,
                // results stays null.
                if (uploadCallback != null && resultCode == RESULT_OK)
                {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();

                    if (clipData != null)
                    {
                        // Example: picking three images gives a ClipData with three items, so the
                        // page receives a three-element Uri array in the same order the chooser
                        // returned them.
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++)
                        {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }

                    }
                    else if (dataString != null)
                    {
                        results = new Uri[] { Uri.parse(dataString) };
                    }
                }
                else{
                    results = new Uri[]{};
                }
            } catch (Exception e) {
                Log.e(this.logTag, "handleUploadMessages: " + e.getMessage());
            }

            // The field is cleared right after its single onReceiveValue call, so the next
            // onShowFileChooser starts from a clean state.
            if (uploadCallback != null){
                uploadCallback.onReceiveValue(results);
                uploadCallback = null;
            }
        } else if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        }
        return;
    }

    // Request 33 returns from the notification settings opened for "fenralix_app_alarm_call".
    // Reloading page 1 rebuilds the URL with the current app_alarm_flag, whatever the result code
    // was.
    if (requestCode == 33){
        loadMenuPage(1);
        return;
    }

    // A menu-selection result needs a successful child screen and its intent. Anything else leaves
    // the current page as it is.
    if (resultCode != RESULT_OK) {
        return;
    }

    if (intent == null) {
        return;
    }

    // An open drawer is closed before the new page loads, so the page is not left covered by the
    // menu.
    if (drawerLayout.isDrawerOpen(menuLayout)) {
        drawerLayout.closeDrawer(menuLayout);
    }
    // The child screen names the page to show in "MENU". If the extra is missing the value falls
    // back to 1, which loadMenuPage maps to page_content=book_main.
    int menu = intent.getIntExtra("MENU", 1);
    // Values 15 and 16 from the event screen (request 1) or the login screens (request 2) log the
    // user out and reopen login instead of loading a page. loginRequested makes the next main-page
    // load skip post_data. 15 reopens login with "reqresult"; 16 opens it with "Where" 3, the same
    // extra the signup menu sends.
    if ((requestCode == 1 || requestCode == 2) && (menu == 15 || menu == 16)) {
        loginRequested=true;

        logout2();

        Intent i = new Intent(MainHomeActivity.this, LoginActivity.class);
        if(menu == 15)
        {
            i.putExtra("reqresult", true);
        }
        else
        {
            i.putExtra("Where", 3);
        }
        startActivityForResult(i, 2);
        overridePendingTransition(0, 0);
        return;
    }
    // 현재 리스트로 페이지 로딩
    loadMenuPage(menu);
}
    // HomeMenu 클릭
    @Override
    public void onClick(View v)
    {
        // Cases that end with return skip the final overridePendingTransition(0, 0). Cases that
        // end with break start their screen and then reach that call, which turns off the
        // transition animation.
        SharedPreferences pref =
                getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        // Shared editor used by the login and logout cases. It writes to the same "fenralix_photo"
        // file as pref, and nothing is stored until a case calls commit.
        SharedPreferences.Editor editor = pref.edit();
        Intent intent;
                    switch (v.getId())
                    {
                        case R.id.iv_messsage: {
                            // Plays the click animation, then shows the message dialog. When the
                            // dialog closes, the unread count is read again: the badge hides at
                            // zero and its number is updated. Making a hidden badge visible again
                            // is left to the broadcast receiver registered in onCreate.
                            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_click_button));
                            FCMMessageDialog messageDialog = new FCMMessageDialog(MainHomeActivity.this);
                            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (dbHelper.countUnreadMessages() == 0) {
                                        notificationCount.setVisibility(View.GONE);
                                    }
                                    notificationCount.setText("" + dbHelper.countUnreadMessages());
                                }
                            });
                            messageDialog.show();
                            return;
                        }
                        case R.id.tv_delete_all:
                            hideSearchLayout();
                            try {
                                // Deletes every stored keyword. A database error is only printed,
                                // and the in-memory list below is cleared either way, so the
                                // screen shows an empty history after this button.
                                dbHelper.db.execSQL("DELETE FROM SEARCH_HISTORY");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            searchHistoryAdapter.items.clear();
                            searchHistoryAdapter.notifyDataSetChanged();
                            return;
                        case R.id.iv_home:
                        case R.id.fenralix_logo:
                            // Reloads the book main page. A logged-in user with the "toast_update"
                            // flag set also gets a four-second toast built from the format_update
                            // string with five arguments: the stored username and four fixed
                            // strings.
                            loadMenuPage(1);
                            if (pref.getBoolean("loginstatus", false) == true) {
                                if (pref.getBoolean("toast_update", false)) {
                                    String toastMsg = String.format(
                                            getString(R.string.format_update)
                                            , pref.getString("username", "")
                                            , getString(R.string.hello_user)
                                            , getString(R.string.new_version_available)
                                            , getString(R.string.content_update)
                                            , getString(R.string.tutorial)
                                    );
                                    ToastHelper.makeToast(MainHomeActivity.this, toastMsg, 4000).show();

                                }
                            }
                            // The search panel is closed and its text emptied, so the home page
                            // does not come back with an old query still showing.
                            hideSearchLayout();
                            searchEdit.setText("");
                            return;
                        case R.id.iv_menu:
                            // Skipped while the activity is finishing, because a dialog cannot
                            // attach to a window that is going away. The dialog reports choices
                            // back through HomeMenuListener on this activity. setCancelable(false)
                            // stops back presses and outside taps from closing it.
                            if(!MainHomeActivity.this.isFinishing()) {
                                HomeMenuDialog dialog = new HomeMenuDialog(MainHomeActivity.this);
                                dialog.listener = MainHomeActivity.this;
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                            return;
                        case R.id.iv_seach:
                            // The panel is hidden first. performSearch then reads searchEdit,
                            // which still holds the query because hiding the layout does not clear
                            // the text.
                            hideSearchLayout();
                            performSearch();
                            return;
                        case R.id.iv_contact:
                        case R.id.p4_Question: /* 1:1문의 */
                            // Logged-in users and guests ("guest" equal to "1") go straight to the
                            // question list. Anyone else goes to login with "openpage" set to
                            // "orderlist" and "reqresult" true. That path returns early because it
                            // already calls overridePendingTransition itself.
                            if(pref.getBoolean("loginstatus", false)==true || pref.getString("guest", "0").equals("1")){
                                intent =new Intent(this, QuestionListActivity.class);
                                startActivity(intent);
                            }
                            else{
                                intent =new Intent(this, LoginActivity.class);
                                intent.putExtra("openpage","orderlist");
                                intent.putExtra("reqresult", true);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                return;
                            }
                            break;
                        case R.id.iv_gift:
                        case R.id.p8_Event: {
                            // Builds the event list URL from preferences. login_id is filled only
                            // when the user is logged in or a guest and "autologin_userid" is not
                            // empty; version, the three SNS fields and the friend invitation key
                            // follow. Example: logged-in "u1" with no SNS data gives
                            // ...?login_id=u1&version=<appVersion>&sns_site=&sns_id=&sns_key=&frkey=.
                            // Request code 1 lets a "MENU" result from that screen choose the next
                            // page.
                            intent = new Intent(this, WebViewActivity.class);
                            intent.putExtra("TITLE", "이벤트");
                            AppUtils.getServerUrl(this);
                            SharedPreferences sharedPref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                            String eventUrl = "https://app100.photoapp.example//service/event/list.s2.asp?login_id=";
                            if ((sharedPref.getBoolean("loginstatus", false) == true || sharedPref.getString("guest", "0").equals("1"))
                                    && !sharedPref.getString("autologin_userid", "").equals("")) {
                                eventUrl = eventUrl + sharedPref.getString("autologin_userid", "");
                            }
                            eventUrl += "&version=" + StoragePaths.appVersion;
                            eventUrl += "&sns_site=" + sharedPref.getString("user_sns_site", "");
                            eventUrl += "&sns_id=" + sharedPref.getString("user_sns_id", "");
                            eventUrl += "&sns_key=" + sharedPref.getString("user_sns_key", "");
                            eventUrl += "&frkey=" + sharedPref.getString("friend_invitation", "");
                            intent.putExtra("URL", eventUrl);
                            intent.putExtra("ISROOT", true);
                            startActivityForResult(intent, 1);
                            break;
                        }
                        case R.id.p3_Invite: {
                            intent = new Intent(this, WebViewActivity.class);
                            intent.putExtra("TITLE", "이벤트");
                            SharedPreferences sharedPref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                            // Same URL and query as the event list, except that
                            // go_direct=recommend_frd_event comes before login_id. The result is
                            // handled the same way, through request code 1.
                            String inviteUrl = "https://app100.photoapp.example//service/event/list.s2.asp?go_direct=recommend_frd_event&login_id=";
                            if ((sharedPref.getBoolean("loginstatus", false) == true || sharedPref.getString("guest", "0").equals("1"))
                                    && !sharedPref.getString("autologin_userid", "").equals("")) {
                                inviteUrl = inviteUrl + sharedPref.getString("autologin_userid", "");
                            }
                            inviteUrl += "&version=" + StoragePaths.appVersion;
                            inviteUrl += "&sns_site=" + sharedPref.getString("user_sns_site", "");
                            inviteUrl += "&sns_id=" + sharedPref.getString("user_sns_id", "");
                            inviteUrl += "&sns_key=" + sharedPref.getString("user_sns_key", "");
                            inviteUrl += "&frkey=" + sharedPref.getString("friend_invitation", "");
                            intent.putExtra("URL", inviteUrl);
                            intent.putExtra("ISROOT", true);
                            startActivityForResult(intent, 1);
                            break;
                        }
                        case R.id.p5_SNS:
                            // Opens the SNS settings screen without a result, so nothing is
                            // reloaded when it closes.
                            startActivity(new Intent(MainHomeActivity.this, SNSSettingActivity.class));
                            break;
                        case R.id.p10_Cart:
                            startActivity(new Intent(this, CartActivity.class));
                            return;
                        case R.id.p13_Coupon: /* 쿠폰 버튼 */
                            // Coupons go through the login screen with "Where" 5 and request code
                            // 2. A "MENU" result from it is handled in onActivityResult like the
                            // other login flows.
                            intent = new Intent(this, LoginActivity.class);
                            intent.putExtra("Where", 5);
                            startActivityForResult(intent, 2);
                            break;
                        case R.id.p1_Notice:/* 공지사항 */
                            intent = new Intent(this, NoticeActivity.class);
                            startActivity(intent);
                            break;
                        case R.id.p2_Delivery:
                            // Same access rule as the question list: members and guests see their
                            // orders, and everyone else is sent to login with "openpage" set to
                            // "orderlist".
                            if (pref.getBoolean("loginstatus", false) == true || pref.getString("guest", "0").equals("1")) {
                                intent = new Intent(this, OrderListActivity.class);
                                startActivity(intent);
                            } else {
                                intent = new Intent(this, LoginActivity.class);
                                intent.putExtra("openpage", "orderlist");
                                intent.putExtra("reqresult", true);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                                return;
                            }
                            break;
                        case R.id.p12_ReviewWrite: {
                            Dialog dialog=new ReviewDialog(this, MainHomeActivity.this);
                            dialog.show();
                            return;
                        }
                        case R.id.layoutMenuCommonLogin: {
                            // Signs out of whichever provider "user_sns_site" names, clears the
                            // six SNS keys, then opens the login screen for a result. Unlike the
                            // logout menu, it leaves the account id, password and delivery fields
                            // untouched and does not empty the cart.
                            if (pref.getString("user_sns_site", "").equals("naver")) {
                                //네이버 로그아웃
                                new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        // The Naver logout call runs inside a throwaway AsyncTask,
                                        // so it runs on a worker thread rather than the main
                                        // thread.
                                        OAuthLogin.getInstance().logout(MainHomeActivity.this);
                                        return null;
                                    }
                                }.execute();
                            } else if (pref.getString("user_sns_site", "").equals("google")) {
                                //구글 로그아웃
                                GoogleSignInOptions options = GoogleSignInOptions.DEFAULT_SIGN_IN;
                                // Rebuilds sign-in options from DEFAULT_SIGN_IN with the
                                // drive.appdata scope, the profile scope and the fixed server
                                // client id; signOut is then issued through a client built from
                                // these options. checkArgument throws if the default options
                                // already carry a different server client id.
                                new HashSet<>();
                                new HashMap<>();
                                Objects.requireNonNull(options, "null reference");
                                HashSet set = new HashSet<>(options.scopes);
                                boolean serverAuthCodeRequested = options.serverAuthCodeRequested;
                                boolean forceCodeForRefreshToken = options.forceCodeForRefreshToken;
                                String previousClientId = options.serverClientId;
                                Account account = options.account;
                                String hostedDomain = options.hostedDomain;
                                Map extensions = GoogleSignInOptions.extensionMap(options.extensions);
                                String logSessionId = options.logSessionId;
                                p8.Preconditions.checkNotEmpty("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
                                p8.Preconditions.checkArgument(previousClientId == null
                                        || previousClientId.equals("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"),
                                        "two different server client ids provided");
                                Scope scope = new Scope("https://www.googleapis.com/auth/drive.appdata");
                                Scope[] scopes = new Scope[0];
                                set.add(scope);
                                set.addAll(Arrays.asList(scopes));
                                set.add(GoogleSignInOptions.SCOPE_PROFILE);
                                // The openid scope is removed only when the games-lite scope is
                                // also present in the set.
                                if (set.contains(GoogleSignInOptions.SCOPE_GAMES_LITE)) {
                                    Scope scopeToRemove = GoogleSignInOptions.SCOPE_OPENID;
                                    if (set.contains(scopeToRemove)) {
                                        set.remove(scopeToRemove);
                                    }
                                }
                                // The email scope is added when no account is set or the set
                                // already holds scopes. The profile scope was just added, so the
                                // set is never empty here and email is always requested.
                                if (account == null || !set.isEmpty()) {
                                    set.add(GoogleSignInOptions.SCOPE_EMAIL);
                                }
                                GoogleSignInOptions signInOptions = new GoogleSignInOptions(3, new ArrayList<>(set), account, true,
                                        serverAuthCodeRequested, forceCodeForRefreshToken,
                                        "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", hostedDomain, extensions, logSessionId);
                                // Completion is only logged. The preferences below are cleared
                                // right away, without waiting for the sign-out task to finish.
                                new GoogleSignInClient(this, signInOptions).signOut().addTaskCompleteListener(this, new z9.TaskCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(z9.PlayServicesTask<Void> task) {
                                        Log.d(logTag, "Google:Sign Out Success");
                                    }
                                });
                            } else if (pref.getString("user_sns_site", "").equals("facebook")) {
                                m6.LoginManager.getInstance().logOut();
                                Log.d(logTag, "Facebook:Sign Out Success");
                            } else if (pref.getString("user_sns_site", "").equals("kakao")) {
                                // Each sign-out path passes a different KakaoSignOutLog callback:
                                // Third here, Second in the Naver login menu, Fourth in the logout
                                // menu and First in logout2.
                                oc.UserApiClient.getInstance().logout(new KakaoSignOutLogThird(this));
                            }

                            // commit writes synchronously, so the login screen opened next already
                            // reads empty SNS fields.
                            editor.putString("user_sns_site", "");
                            editor.putString("user_sns_id", "");
                            editor.putString("user_sns_name", "");
                            editor.putString("user_sns_key", "");
                            editor.putString("user_sns_birth", "");
                            editor.putString("user_sns_gender", "");
                            editor.commit();

                            Intent loginIntent = new Intent(MainHomeActivity.this, LoginActivity.class);
                            loginIntent.putExtra("reqresult", true);//로그인 하고 온 페이지로 이동해야하므로,
                            // Request code 2 sends the login screen's "MENU" result through
                            // onActivityResult, which either loads that page or, for 15 or 16,
                            // restarts the login.
                            startActivityForResult(loginIntent, 2);
                            break;
                        }
                        case R.id.layoutMenuNaverLogin: {
                            // Same sign-out and clearing as the common login case. The only
                            // difference is the extra "naverlogin" flag on the login intent below.
                            if (pref.getString("user_sns_site", "").equals("naver")) {
                                //네이버 로그아웃
                                new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        OAuthLogin.getInstance().logout(MainHomeActivity.this);
                                        return null;
                                    }
                                }.execute();
                            } else if (pref.getString("user_sns_site", "").equals("google")) {
                                //구글 로그아웃
                                GoogleSignInOptions options = GoogleSignInOptions.DEFAULT_SIGN_IN;
                                new HashSet<>();
                                new HashMap<>();
                                Objects.requireNonNull(options, "null reference");
                                HashSet set = new HashSet<>(options.scopes);
                                boolean serverAuthCodeRequested = options.serverAuthCodeRequested;
                                boolean forceCodeForRefreshToken = options.forceCodeForRefreshToken;
                                String previousClientId = options.serverClientId;
                                Account account = options.account;
                                String hostedDomain = options.hostedDomain;
                                Map extensions = GoogleSignInOptions.extensionMap(options.extensions);
                                String logSessionId = options.logSessionId;
                                p8.Preconditions.checkNotEmpty("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
                                p8.Preconditions.checkArgument(previousClientId == null
                                        || previousClientId.equals("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"),
                                        "two different server client ids provided");
                                Scope scope = new Scope("https://www.googleapis.com/auth/drive.appdata");
                                Scope[] scopes = new Scope[0];
                                set.add(scope);
                                set.addAll(Arrays.asList(scopes));
                                set.add(GoogleSignInOptions.SCOPE_PROFILE);
                                if (set.contains(GoogleSignInOptions.SCOPE_GAMES_LITE)) {
                                    Scope scopeToRemove = GoogleSignInOptions.SCOPE_OPENID;
                                    if (set.contains(scopeToRemove)) {
                                        set.remove(scopeToRemove);
                                    }
                                }
                                if (account == null || !set.isEmpty()) {
                                    set.add(GoogleSignInOptions.SCOPE_EMAIL);
                                }
                                GoogleSignInOptions signInOptions = new GoogleSignInOptions(3, new ArrayList<>(set), account, true,
                                        serverAuthCodeRequested, forceCodeForRefreshToken,
                                        "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", hostedDomain, extensions, logSessionId);
                                new GoogleSignInClient(this, signInOptions).signOut().addTaskCompleteListener(this, new z9.TaskCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(z9.PlayServicesTask<Void> task) {
                                        Log.d(logTag, "Google:Sign Out Success");
                                    }
                                });
                            } else if (pref.getString("user_sns_site", "").equals("facebook")) {
                                m6.LoginManager.getInstance().logOut();
                                Log.d(logTag, "Facebook:Sign Out Success");
                            } else if (pref.getString("user_sns_site", "").equals("kakao")) {
                                oc.UserApiClient.getInstance().logout(new KakaoSignOutLogSecond(this));
                            }

                            editor.putString("user_sns_site", "");
                            editor.putString("user_sns_id", "");
                            editor.putString("user_sns_name", "");
                            editor.putString("user_sns_key", "");
                            editor.putString("user_sns_birth", "");
                            editor.putString("user_sns_gender", "");
                            editor.commit();

                            Intent naverLoginIntent = new Intent(MainHomeActivity.this, LoginActivity.class);
                            naverLoginIntent.putExtra("reqresult", true);//로그인 하고 온 페이지로 이동해야하므로,
                            naverLoginIntent.putExtra("naverlogin", true);//네이버는 로그인 창 따로 띄우게 하려고,
                            startActivityForResult(naverLoginIntent, 2);

                            break;
                        }

                        case R.id.layoutMenuSignup: {
                            // Signup reuses the login screen with "Where" 3 and expects no result,
                            // so nothing reloads when it closes.
                            Intent loginIntent2 = new Intent(MainHomeActivity.this, LoginActivity.class);
                            loginIntent2.putExtra("Where", 3);
                            startActivity(loginIntent2);
                            break;
                        }

                        case R.id.layoutMenuAccountManage:
                            // Account management is another login-screen mode ("Where" 2). Its
                            // result comes back through request code 2.
                            intent = new Intent(this, LoginActivity.class);
                            intent.putExtra("Where", 2);
                            startActivityForResult(intent, 2);
                            break;
                        case R.id.layoutMenuLogout: {
                            // Full logout. It clears the login status and stored account fields,
                            // turns off auto login, signs out of the SNS provider, wipes the SNS
                            // and delivery preferences, switches the drawer header, empties the
                            // cart and reloads the main page. logout2 runs the same steps except
                            // the final page reload.
                            AppUtils.setLoginStatus(this, false);
                            //휴대폰과 지갑정보 비우기
                            SharedPreferences delphone = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                            // Two editors write to the same preferences file. This first one
                            // commits the account fields before the second, larger editor is
                            // filled and committed further down.
                            SharedPreferences.Editor delphoneedit = delphone.edit();
                            delphoneedit.putString("autologin_userid", "");
                            delphoneedit.putString("login_password", "");
                            delphoneedit.putString("username", "");
                            delphoneedit.putString("user_email", "");
                            delphoneedit.putString("user_mobile", "");
                            delphoneedit.commit();

                            editor.putBoolean("autologin", false);
                            editor.putString("saveID", "0");//자동로그인 체크 없이 로그아웃 하면 saveID도 0으로 해서 로그인페이지에서도 saveID 체크 안되게 함.
                            // guest "0" takes the user out of guest mode, so onResume and
                            // loadMenuPage then treat them as logged out.
                            editor.putString("guest", "0");

                            if (pref.getString("user_sns_site", "").equals("naver")) {
                                //네이버 로그아웃
                                new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        OAuthLogin.getInstance().logout(MainHomeActivity.this);
                                        return null;
                                    }
                                }.execute();
                            } else if (pref.getString("user_sns_site", "").equals("google")) {
                                //구글 로그아웃
                                GoogleSignInOptions options = GoogleSignInOptions.DEFAULT_SIGN_IN;
                                new HashSet<>();
                                new HashMap<>();
                                Objects.requireNonNull(options, "null reference");
                                HashSet set = new HashSet<>(options.scopes);
                                boolean serverAuthCodeRequested = options.serverAuthCodeRequested;
                                boolean forceCodeForRefreshToken = options.forceCodeForRefreshToken;
                                String previousClientId = options.serverClientId;
                                Account account = options.account;
                                String hostedDomain = options.hostedDomain;
                                Map extensions = GoogleSignInOptions.extensionMap(options.extensions);
                                String logSessionId = options.logSessionId;
                                p8.Preconditions.checkNotEmpty("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
                                p8.Preconditions.checkArgument(previousClientId == null
                                        || previousClientId.equals("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"),
                                        "two different server client ids provided");
                                Scope scope = new Scope("https://www.googleapis.com/auth/drive.appdata");
                                Scope[] scopes = new Scope[0];
                                set.add(scope);
                                set.addAll(Arrays.asList(scopes));
                                set.add(GoogleSignInOptions.SCOPE_PROFILE);
                                if (set.contains(GoogleSignInOptions.SCOPE_GAMES_LITE)) {
                                    Scope scopeToRemove = GoogleSignInOptions.SCOPE_OPENID;
                                    if (set.contains(scopeToRemove)) {
                                        set.remove(scopeToRemove);
                                    }
                                }
                                if (account == null || !set.isEmpty()) {
                                    set.add(GoogleSignInOptions.SCOPE_EMAIL);
                                }
                                GoogleSignInOptions signInOptions = new GoogleSignInOptions(3, new ArrayList<>(set), account, true,
                                        serverAuthCodeRequested, forceCodeForRefreshToken,
                                        "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", hostedDomain, extensions, logSessionId);
                                new GoogleSignInClient(this, signInOptions).signOut().addTaskCompleteListener(this, new z9.TaskCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(z9.PlayServicesTask<Void> task) {
                                        Log.d(logTag, "Google:Sign Out Success");
                                    }
                                });
                            } else if (pref.getString("user_sns_site", "").equals("facebook")) {
                                m6.LoginManager.getInstance().logOut();
                                Log.d(logTag, "Facebook:Sign Out Success");
                            } else if (pref.getString("user_sns_site", "").equals("kakao")) {
                                oc.UserApiClient.getInstance().logout(new KakaoSignOutLogFourth(this));
                            }

                            editor.putString("user_sns_site", "");
                            editor.putString("user_sns_id", "");
                            editor.putString("user_sns_name", "");
                            editor.putString("user_sns_key", "");
                            editor.putString("user_sns_birth", "");
                            editor.putString("user_sns_gender", "");
                            // The delivery address fields are cleared only here and in logout2,
                            // not by the sign-outs in the two login menu cases.
                            editor.putString("pref_info_delivery_name", "");
                            editor.putString("pref_info_delivery_address", "");
                            editor.putString("pref_info_delivery_addressdetail", "");
                            editor.putString("pref_info_delivery_phone1", "");
                            editor.putString("pref_info_delivery_phone2", "");
                            editor.putString("pref_info_delivery_phone3", "");
                            editor.putString("pref_info_delivery_email", "");
                            editor.putString("pref_info_delivery_post1", "");
                            editor.putString("pref_info_delivery_post2", "");
                            editor.commit();

                            // The drawer header switches to the logged-out layout immediately
                            // instead of waiting for onResume to redraw it.
                            ToastHelper.makeToast(MainHomeActivity.this, "로그아웃 되었습니다.", 4000).show();
                            drawerLayout.closeDrawer(menuLayout);
                            loginBeforeLayout.setVisibility(View.VISIBLE);
                            loginAfterLayout.setVisibility(View.GONE);
                            TextView txtLoginAlert= MainHomeActivity.this.findViewById(R.id.txtLoginAlert);
                            txtLoginAlert.setText("로그인하고 다양한 서비스를 이용해보세요.");
                            // 로그아웃하면 장바구니 비우기
                            CartStore cartStore = new CartStore(MainHomeActivity.this);
                            cartStore.open();
                            cartStore.clearCart();
                            cartStore.dbHelper.close();

                            // Clear 된 값 을 받기 위해 호출
                            loadMenuPage(1);
                            return;
                        }
                        default:
                            return;
                    }

                    // Reached only by cases that end with break. It turns off the transition
                    // animation for the screen that case just started.
                    overridePendingTransition(0, 0);
    }

    /**
     * Sets up the preferences, the long-lived CartStore, the storage paths, the view listeners and
     * the WebView. It then loads the first page and starts background work: the FCM token fetch,
     * the message receiver, the photo reload and an optional delayed deep link. The first page
     * comes from the "LoadingUrl" extra when one is present; otherwise the "Where" extra is passed
     * to loadMenuPage.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefs =
                getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        dbHelper=new CartStore(this);
        dbHelper.open();
        // SD카드 root path 가 없다면 찾습니다

        if (StoragePaths.rootPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
        {
            // A rootPath still equal to the external storage directory counts as unresolved. The
            // lookup runs and sub-folders are created; if the value is unchanged afterwards, a
            // message reports that no root path was found.
            StoragePaths.findRootPath(this);
            StoragePaths.createSubPaths(this);
            if (StoragePaths.rootPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
            {
                showMessage(StoragePaths.rootPath + "루트 경로를 찾을수 업습니다.");
            }
        }

        setContentView(R.layout.main);
        // When launched from an event link, the event page opens on top straight away. The main
        // page still loads underneath, so backing out of the event shows the menu.
        boolean isEventFromWeb = getIntent().getBooleanExtra("FROM_EVENT_WEB", false);
        if (isEventFromWeb) {
            Intent toEvent = new Intent(this, WebViewActivity.class);
            toEvent.putExtra("TITLE", "이벤트");
            toEvent.putExtra("URL", getIntent().getStringExtra("URL"));
            toEvent.putExtra("ISROOT", true);
            startActivityForResult(toEvent, 1);
            overridePendingTransition(0, 0);
        }
        Intent intent = getIntent();
        // "Where" selects the first menu page. The default 1 is the book main page.
        int menu = intent.getIntExtra("Where", 1);
        menuLayout = findViewById(R.id.menu);
        menuLayout.setVisibility(View.VISIBLE);

        contentLayout = findViewById(R.id.content);

        LinearLayout noticeMenu = findViewById(R.id.p1_Notice);
        noticeMenu.setOnClickListener(this);
        deliveryMenu = findViewById(R.id.p2_Delivery);
        deliveryMenu.setOnClickListener(this);
        LinearLayout inviteMenu = findViewById(R.id.p3_Invite);
        inviteMenu.setOnClickListener(this);
        questionMenu = findViewById(R.id.p4_Question);
        questionMenu.setOnClickListener(this);
        snsMenu = findViewById(R.id.p5_SNS);
        snsMenu.setOnClickListener(this);
        eventMenu = findViewById(R.id.p8_Event);
        eventMenu.setOnClickListener(this);
        cartMenu = findViewById(R.id.p10_Cart);
        cartMenu.setOnClickListener(this);
        findViewById(R.id.p12_ReviewWrite).setOnClickListener(this);
        findViewById(R.id.p13_Coupon).setOnClickListener(this);

        drawerLayout = findViewById(R.id.drawerLayout);
        // Locked closed, the drawer ignores swipe gestures. The closeDrawer calls elsewhere in
        // this class still work.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        commonLoginMenu = findViewById(R.id.layoutMenuCommonLogin);
        findViewById(R.id.layoutMenuCommonLogin).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.layoutMenuNaverLogin)).setOnClickListener(this);
        signupMenu = findViewById(R.id.layoutMenuSignup);
        findViewById(R.id.layoutMenuSignup).setOnClickListener(this);

        loginBeforeLayout = findViewById(R.id.layoutMenuLoginBefore);
        loginAfterLayout = findViewById(R.id.layoutMenuLoginAfter);
        accountManageMenu = findViewById(R.id.layoutMenuAccountManage);
        findViewById(R.id.layoutMenuAccountManage).setOnClickListener(this);
        logoutMenu = findViewById(R.id.layoutMenuLogout);
        findViewById(R.id.layoutMenuLogout).setOnClickListener(this);

        mainToolbar = findViewById(R.id.rl_main_toolbar);
        ((ImageView) findViewById(R.id.iv_home)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_menu)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_messsage)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_seach)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_contact)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.iv_gift)).setOnClickListener(this);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        this.notificationCount = findViewById(R.id.tv_notification_count);
        // The badge hides at zero unread messages. Its text is set either way, so the number is
        // already correct when the receiver shows the badge later.
        if (dbHelper.countUnreadMessages() == 0)
            notificationCount.setVisibility(View.GONE);
        notificationCount.setText("" + dbHelper.countUnreadMessages());

        searchEdit = findViewById(R.id.edit_search);
        searchLayout = findViewById(R.id.search_layout);
        ((TextView) findViewById(R.id.tv_delete_all)).setOnClickListener(this);
        // A drag listener that returns false declines every drag event on the drawer layout.
        drawerLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return false;
            }
        });
        ((ImageView) findViewById(R.id.fenralix_logo)).setOnClickListener(this);

        // 검색기록
        searchHistoryList = findViewById(R.id.rcv_search_history);
        // The search hint is read from the "ads_banner" preference. An empty string leaves the box
        // without a hint.
        searchEdit.setHint(prefs.getString("ads_banner", ""));
        // Touch, editor-action and focus handling for the search box live in separate listener
        // classes, each constructed with this activity.
        searchEdit.setOnTouchListener(new MainSearchTouchListener(this));
        searchEdit.setOnEditorActionListener(new MainEditorActionListener(this));
        searchEdit.setOnFocusChangeListener(new MainFocusListener(this));
        // Deleting a single history row is handled by MainSearchDeleteCallback, which is also
        // constructed with this activity.
        searchHistoryAdapter = new RecentSearchAdapter(new MainSearchDeleteCallback(this));
        searchHistoryList.setLayoutManager(new LinearLayoutManager(MainHomeActivity.this, LinearLayout.VERTICAL, false));
        searchHistoryList.setAdapter(searchHistoryAdapter);

        // The bottom cart button has its own listener, so it opens the cart without going through
        // onClick and keeps the default transition animation.
        findViewById(R.id.cart_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainHomeActivity.this, CartActivity.class);
                startActivity(intent);
            }
        });
        webView = findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();

        // 자바스크립트 허용
        webSettings.setJavaScriptEnabled(true);

        // 기본 인코딩
        webSettings.setDefaultTextEncodingName("utf-8");

        // 폰트사이즈 고정
        webSettings.setTextZoom(100);

        // 플러그인 허용
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // 이미지 자동 로딩
        webSettings.setLoadsImagesAutomatically(true);

        // Android 10 이하에서만 파일 접근 허용
        webSettings.setAllowFileAccess(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q);

        // 윈도우 오픈
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 윈도우 멀티윈도우 허용
        webSettings.setSupportMultipleWindows(true);

        // Page scripts reach WebAppBridge as window.javascriptAccessor, and only its
        // @JavascriptInterface methods are exposed. Those methods run on a WebView background
        // thread, not the main thread.
        webView.addJavascriptInterface(new WebAppBridge(), "javascriptAccessor");
        webView.setWebViewClient(
                new FenralixWebViewClient()
        );
        // 폼 입력값 저장 안함
        webSettings.setSaveFormData(false);

        // DOM storage and geolocation are enabled for the pages. File URLs may not read other file
        // or network content.
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webView.setWebChromeClient(new WebChromeClient()
        {

            // Every beforeunload prompt is confirmed automatically, so leaving a page never waits
            // for the user.
            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
            {
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Hides the top toolbar while one of the four pcms startup pages is loading and
                // shows it on any other page. The check runs again on every progress update.
                if (view.getUrl().contains("service_s7/pcms/pcms_GAK2_startup.asp") ||

                        view.getUrl().contains("service_s7/pcms/pcms_GAB2_startup.asp") ||

                        view.getUrl().contains("service_s7/pcms/pcms_GDK2_startup.asp") ||

                        view.getUrl().contains("service_s7/pcms/pcms_GAT2_startup.asp"))
                {
                    mainToolbar.setVisibility(View.GONE);
                }
                else
                {
                    mainToolbar.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                try{
                    // The callback is stored before the chooser launches with request code 4.
                    // Returning true tells WebView the result will arrive later, through
                    // onActivityResult. If building or starting the intent throws, false tells
                    // WebView that no chooser was shown.
                    uploadCallback = filePathCallback;
                    Intent intent = fileChooserParams.createIntent();
                    startActivityForResult(intent , 4);
                    return true;
                } catch (Exception e) {
                    Log.e(logTag, "onShowFileChooser: " + e.getMessage());
                    return false;
                }
            }
        });


        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollbarOverlay(false);
        // Touches on the web content go to MainScrollTouchListener, which is constructed with this
        // activity.
        webView.setOnTouchListener(new MainScrollTouchListener(this));


        String strUrl = getIntent().getStringExtra("LoadingUrl");
        // photoBookIdx and fromCart are read before any page loads, because CartSaveTask,
        // PcmsCloseTask and onBackPressed may need them as soon as the page starts sending codes.
        photoBookIdx = getIntent().getLongExtra("photoBookIdx", 0);
            fromCart = getIntent().getBooleanExtra("fromcart",false);
        // A non-empty "LoadingUrl" is loaded directly with the toolbar hidden. Otherwise the menu
        // page named by "Where" is built.
        if (strUrl != null && strUrl.equals("") != true) {
            mainToolbar.setVisibility(View.GONE);
            webView.loadUrl(strUrl);
        } else {
            loadMenuPage(menu);
        }

        getIntent().getIntExtra("MAIN_TAB", 0);
        // Message 0 clears both back flags. onBackPressed sends it delayed by 1000 ms for the edit
        // dialog and by 2000 ms for the exit toast, and those delays set the window for a second
        // press.
        flagHandler= new Handler(){

            @Override
            public void handleMessage(Message msg) {
                if(msg.what==0){
                    backPressedOnce = false;
                    backDialogShown = false;
                    Log.d("",String.format("handleMessage mFlag : %s",backPressedOnce));
                }
            }
        };

        SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        // The FCM token is requested only when none is stored yet. On success it is saved as
        // "gcm_reg_id"; on failure it is logged, the key stays empty, and the next onCreate tries
        // again.
        if (pref.getString("gcm_reg_id", "").equals("")) {
            FirebaseMessaging.getInstance().getToken()
                    .addTaskCompleteListener(new z9.TaskCompleteListener<String>() {
                        @Override
                        public void onComplete(z9.PlayServicesTask<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(logTag, "getInstanceId failed", task.getException());
                                return;
                            }

                            // Get new Instance ID token
                            SharedPreferences pref=getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                            String token = task.getResult();
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("gcm_reg_id", token);
                            editor.commit();
                        }
                    });
        }
        // Local broadcasts on "APP_MESSAGE_BROADCAST" with "refresh_data" true refresh the unread
        // badge. Unlike the message dialog's listener, this receiver also shows the badge again
        // when the count rises above zero.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("refresh_data", false)) {
                    if (dbHelper.countUnreadMessages() == 0) {
                        notificationCount.setVisibility(View.GONE);
                    } else {
                        notificationCount.setVisibility(View.VISIBLE);
                    }
                    notificationCount.setText("" + dbHelper.countUnreadMessages());

                }

            }

        };
        // Registered here and removed in onDestroy, so the receiver lives as long as the activity.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("APP_MESSAGE_BROADCAST"));

        // 목록을 불러오는 작업을 수행합니다.
        new InitialLoadTask().execute();

        // Global layout changes of the content area are handled by MainLayoutListener, which is
        // constructed with this activity.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new MainLayoutListener(this));


        SharedPreferences prefs =getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        // A pending "go_activity" value is acted on 500 ms after setup: "event" goes to
        // EventWebHandler and "menu" to MainMessageHandler. Any other non-empty value returns
        // early, and because this is the last step of onCreate, no setup is skipped.
        if(!prefs.getString("go_activity", "").isEmpty() ){
            Handler handler = null;
            if(prefs.getString("go_activity", "").equals("event")){
                handler = new EventWebHandler(this);
            } else if(prefs.getString("go_activity", "").equals("menu")){
                handler = new MainMessageHandler(this);
            } else {
                return;
            }
            handler.sendEmptyMessageDelayed(0, 500);

        }
    }

    /**
     * Closes the SQLite helper behind the CartStore opened in onCreate and unregisters the message
     * receiver.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        dbHelper.dbHelper.close();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

    }

    /**
     * Refreshes the login-dependent parts each time the screen returns: the main page, the drawer
     * header and the cart badges.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // 로그인 상태에 따라 HTML5 페이지와 메뉴를 갱신합니다.
        SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

            // For non-guests, the page reloads when the login state recorded by the last
            // loadMenuPage differs from the current one. Example: the page was built while logged
            // out (stored false), then the user logs in on the login screen (loginstatus true). On
            // return, true differs from false, so page 1 reloads and loadMenuPage records true.
            if (!pref.getString("guest", "0").equals("1")) {
                if (getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("pref_key_login_status_mainpage", false) != pref.getBoolean("loginstatus", false))
                    loadMenuPage(1);
            }
            // The drawer header has three states, checked in order: guest, logged in (greeting
            // with the user id) and logged out.
            if(pref.getString("guest", "0").equals("1")){
                loginBeforeLayout.setVisibility(View.VISIBLE);
                loginAfterLayout.setVisibility(View.GONE);
                TextView txtLoginAlert= this.findViewById(R.id.txtLoginAlert);
                txtLoginAlert.setText("비회원으로 이용중입니다.");
            }
            else if(pref.getBoolean("loginstatus", false) == true){
                loginBeforeLayout.setVisibility(View.GONE);
                loginAfterLayout.setVisibility(View.VISIBLE);
                TextView txtLoginAlert= this.findViewById(R.id.txtLoginAlert);
                txtLoginAlert.setText(pref.getString("autologin_userid","") + "님 안녕하세요!");
            } else{
                loginBeforeLayout.setVisibility(View.VISIBLE);
                loginAfterLayout.setVisibility(View.GONE);
                TextView txtLoginAlert= this.findViewById(R.id.txtLoginAlert);
                txtLoginAlert.setText("로그인하고 다양한 서비스를 이용해보세요.");
            }
        //장바구니 갯수 존재 시 장바구니 표시 
        SQLiteOpenHelper helper = new CartStore.DbHelper(this);
        // Counts CART_INFO rows with status 0 through a fresh helper that is closed right after. A
        // count above 0 shows both cart labels, and the number itself goes to updateBadgeCount.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.enableWriteAheadLogging();
        Cursor cursor = db.rawQuery("select count(*) from CART_INFO where status = 0", null);
        cursor.moveToFirst();
        int itemCount = cursor.getInt(0);
        helper.close();

        if (itemCount > 0) {
            findViewById(R.id.txtTabCartCnt).setVisibility(View.VISIBLE);
            findViewById(R.id.txtSubMenuCartCnt).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txtTabCartCnt).setVisibility(View.GONE);
            findViewById(R.id.txtSubMenuCartCnt).setVisibility(View.GONE);
        }
        updateBadgeCount(itemCount);
    }


 /**
  * Object exposed to page JavaScript as javascriptAccessor. Its methods are called on a WebView
  * worker thread, so UI changes are posted with runOnUiThread, done by starting activities, or
  * handed to AsyncTasks, whose onPostExecute runs on the main thread.
  */
 public class WebAppBridge {

     /**
      * Stores postData as "post_data" first, then acts on type. "main" reloads the book page on
      * the main thread, "event" opens the event list, and "member_login" and "member_regist" log
      * out before opening login or signup. The stored post_data is later appended once to a URL
      * and then cleared, either by the event branch here or by loadMenuPage; other types leave it
      * stored.
      */
     @JavascriptInterface
     public void callFenralixAppMsg(String type, String postData) {
         SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
         SharedPreferences.Editor editor = pref.edit();
         editor.putString("post_data", postData);
         editor.commit();
         if (type.equals("main")) {
             runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     loadMenuPage(1);
                 }
             });
         } else if (type.equals("event")) {
             Intent eventIntent = new Intent(MainHomeActivity.this, WebViewActivity.class);
             eventIntent.putExtra("TITLE", "이벤트");
             AppUtils.getServerUrl(MainHomeActivity.this);
             SharedPreferences sharedPref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
             String eventUrl = "https://app100.photoapp.example//service/event/list.s2.asp?login_id=";
             if ((sharedPref.getBoolean("loginstatus", false) == true || sharedPref.getString("guest", "0").equals("1")) && !sharedPref.getString("autologin_userid","").equals("")) {
                 eventUrl = eventUrl + sharedPref.getString("autologin_userid", "");
             }
             eventUrl += "&sns_site=" + sharedPref.getString("user_sns_site", "");
             eventUrl += "&sns_key=" + sharedPref.getString("user_sns_key", "");
             eventUrl += "&frkey=" + sharedPref.getString("friend_invitation", "");
             // The stored pairs are appended after "&" and removed at once, so they reach only
             // this one event URL. Example: postData "idx=7" makes the URL end in
             // ...&frkey=&idx=7.
             if (!pref.getString("post_data", "").isEmpty()) {
                 eventUrl += "&" + pref.getString("post_data", "");
                 editor.putString("post_data", "");
                 editor.commit();
             }
             eventIntent.putExtra("URL", eventUrl);
             eventIntent.putExtra("ISROOT", true);
             eventIntent.putExtra("FROM_EVENT_WEB", true);
             startActivityForResult(eventIntent, 1);
         } else if (type.equals("member_login")) {
             // logout2 posts its own UI changes to the main thread, so it can be called from this
             // bridge thread.
             logout2();
             Intent loginIntent = new Intent(MainHomeActivity.this, LoginActivity.class);
             loginIntent.putExtra("reqresult", true);
             startActivityForResult(loginIntent, 2);
             overridePendingTransition(0, 0);
         } else if (type.equals("member_regist")) {
             logout2();
             Intent signupIntent = new Intent(MainHomeActivity.this, LoginActivity.class);
             signupIntent.putExtra("Where", 3);
             startActivity(signupIntent);
             overridePendingTransition(0, 0);
         }
     }

     /**
      * Dispatches a product or action code sent by the page. Branches are tested in order, so a
      * code that matches an earlier contains or prefix test never reaches a later one. Most
      * product branches only build an intent and fall through to the shared start at the end.
      * Branches that download data, show a dialog or start their own screen return early.
      */
     @JavascriptInterface
     public void getClickData(final String strData) {
               Log.d("Menu Id",strData);
         Log.i("ClickWebView",strData);
         Intent intent = null;
         // Book codes arrive either as "book_make_<cover>_<size>" names or as strings containing
         // "makebook" with a marker such as "8x8^H", and both forms map to the same Product
         // number. Example: "book_make_soft_6x8" and any code containing "makebook_6x8^S" both
         // give Product 7. A "makebook" code with no known marker gets no Product extra, only
         // Product_Name.
         if (strData.contains("makebook") ||
             strData.equals("book_make_soft_5x7") ||
             strData.equals("book_make_soft_6x6") ||
             strData.equals("book_make_hard_6x6") ||
             strData.equals("book_make_soft_6x8") ||
             strData.equals("book_make_hard_6x8") ||
             strData.equals("book_make_soft_8x8") ||
             strData.equals("book_make_hard_8x8") ||
             strData.equals("book_make_soft_8x11") ||
             strData.equals("book_make_hard_8x11") ||
             strData.equals("book_make_hard_10x10") ||
             strData.equals("book_make_hard_12x12")) {
             intent = new Intent(MainHomeActivity.this, PhotoBookDesignSelectActivity.class);
             if (strData.equals("book_make") || strData.equals("book_make_hard_8x8") || strData.contains("makebook_8x8^H")) {
                 intent.putExtra("Product", 3);
             } else if (strData.equals("book_make_soft_8x8") || strData.contains("makebook_8x8^S")) {
                 intent.putExtra("Product", 9);
             } else if (strData.equals("book_make_hard_6x8") || strData.contains("makebook_6x8^H")) {
                 intent.putExtra("Product", 2);
             } else if (strData.equals("book_make_soft_6x8") || strData.contains("makebook_6x8^S")) {
                 intent.putExtra("Product", 7);
             } else if (strData.contains("makebook_6x6^H") || strData.equals("book_make_hard_6x6")) {
                 intent.putExtra("Product", 6);
             } else if (strData.equals("book_make_soft_6x6") || strData.contains("makebook_6x6^S")) {
                 intent.putExtra("Product", 4);
             } else if (strData.contains("makebook_8x11^H") || strData.equals("book_make_hard_8x11")) {
                 intent.putExtra("Product", 10);
             } else if (strData.contains("makebook_8x11^S") || strData.equals("book_make_soft_8x11")) {
                 intent.putExtra("Product", 11);
             } else if (strData.contains("makebook_10x10^H") || strData.equals("book_make_hard_10x10")) {
                 intent.putExtra("Product", 5);
             }
             else if (strData.contains("makebook_12x12^H") || strData.equals("book_make_hard_12x12")) {
                 intent.putExtra("Product", 8);
             } else if (strData.contains("makebook_5x7^S") || strData.equals("book_make_soft_5x7")) {
                 intent.putExtra("Product", 1);
             }

             // Product_Name always carries the raw code to the design screen, whichever Product
             // number was chosen.
             intent.putExtra("Product_Name", strData);
         }else if(strData.equals("ai_photobook_make")){
             // The AI photobook opens its own design screen with a fixed Product 3.
             intent = new Intent(MainHomeActivity.this, AiroDesignSelectActivity.class);
             intent.putExtra("Product", 3);
         }
         else if (strData.contains("makeprobook")) {
             // Pro books default to Product 22; only the exact code "makeprobook_12x12" gives 23.
             // OptionCode forwards the raw code.
             intent = new Intent(MainHomeActivity.this, GalriLioDesignSelectActivity.class);
             int temp = 22;
             if (strData.equals("makeprobook_12x12")) {
                 temp = 23;
             }
             intent.putExtra("Product", temp);
             intent.putExtra("OptionCode", strData);
         }
         else if (strData.equals("galrilio_make_8x8")) {
             intent = new Intent(MainHomeActivity.this, fenralix.app.galrilio.GalriLioDesignSelectActivity.class);
             intent.putExtra("Product", 1);
         } else if (strData.contains("simplebook_make")) {
             // Simple books default to Product 18. The A4, B5 and 5x7 codes give 21, 20 and 19,
             // and any other simplebook code keeps 18. OptionCode forwards the raw code.
             intent = new Intent(MainHomeActivity.this, fenralix.app.galrilio.simplebook.GalriLioDesignSelectActivity.class);
             int temp = 18;
             switch (strData) {
                 case "simplebook_make_A4":
                     temp = 21;
                     break;
                 case "simplebook_make_B5":
                     temp = 20;
                     break;
                 case "simplebook_make_5x7":
                     temp = 19;
                     break;
             }
             intent.putExtra("Product", temp);
             intent.putExtra("OptionCode", strData);
         }
         else if (strData.equals("galrilio_make_6x6")) {
             // Each galrilio size opens the same design screen with its own Product number: 6x6 is
             // 3, 7x5 is 7, 10x8 is 9 and 10x10 is 11, with 8x8 above as 1.
             intent = new Intent(MainHomeActivity.this, fenralix.app.galrilio.GalriLioDesignSelectActivity.class);
             intent.putExtra("Product", 3);
         }
         else if (strData.equals("galrilio_make_7x5")) {
             intent = new Intent(MainHomeActivity.this, fenralix.app.galrilio.GalriLioDesignSelectActivity.class);
             intent.putExtra("Product", 7);
         }  else if (strData.equals("galrilio_make_10x8")) {
             intent = new Intent(MainHomeActivity.this, fenralix.app.galrilio.GalriLioDesignSelectActivity.class);
             intent.putExtra("Product", 9);
         }  else if (strData.equals("galrilio_make_10x10")) {
             intent = new Intent(MainHomeActivity.this, fenralix.app.galrilio.GalriLioDesignSelectActivity.class);
             intent.putExtra("Product", 11);
         }
         else if (strData.equals("dravelin_make_hard_8x8") || strData.equals("dravelin_make_soft_8x8")) {
             PageRenderer.isPackageInstalled(MainHomeActivity.this, "com.samsungcard.kids");
             // These products need a stored "kidsgomkey". Without one, a message dialog says there
             // is no record of taking part, and nothing opens.
             SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
             String kidsgomkey = pref.getString("kidsgomkey", "");
             if (kidsgomkey.equals("")) {
                 OkMessageDialog dialog = new OkMessageDialog(MainHomeActivity.this, "키즈곰곰앱으로 참여한 내역이 없습니다.\n\n키즈곰곰앱으로 아이의 생각을 기록하신후\n다시 참가해주세요.");
                 dialog.show();
                 return;
             }
             if (strData.equals("dravelin_make_hard_8x8")) {
                 intent = new Intent(MainHomeActivity.this, DraveLinDesignSelectActivity.class);
                 intent.putExtra("Product", 1);
             } else if (strData.equals("dravelin_make_soft_8x8")) {
                 intent = new Intent(MainHomeActivity.this, DraveLinDesignSelectActivity.class);
                 intent.putExtra("Product", 2);
             } else {
                 return;
             }
         }
         else if (strData.equals("photo_make_3x4") ||
             strData.equals("photo_make_3x5") ||
             strData.equals("photo_make_4x6") ||
             strData.equals("photo_make_d4") ||
             strData.equals("photo_make_5x7") ||
             strData.equals("photo_make_6x8") ||
             strData.equals("photo_make_8x10") ||
                 strData.equals("photo_make_a4") ||
                 strData.equals("photo_make_10x14") ||
                 strData.equals("photo_make_11x14") ||
                 strData.equals("photo_make_12x17")) {
             // Photo prints start their screen here and return. PRINT_SIZE is looked up from the
             // code, an empty OrderItem is passed as PRINT_INFO, and the bookmark list is cleared
             // first. Example: "photo_make_d4" gives 2 and "photo_make_4x6" gives 3, so the
             // numbers do not follow the order of the list.
             intent = new Intent(MainHomeActivity.this, PhotoSelectMainActivity.class);
             OrderItem orderItem = new OrderItem();
             if (strData.equals("photo_make") || strData.equals("photo_make_3x4")) {
                 intent.putExtra("PRINT_SIZE", 0);
             } else if (strData.equals("photo_make_3x5")) {
                 intent.putExtra("PRINT_SIZE", 1);
             } else if (strData.equals("photo_make_4x6")) {
                 intent.putExtra("PRINT_SIZE", 3);
             } else if (strData.equals("photo_make_d4")) {
                 intent.putExtra("PRINT_SIZE", 2);
             } else if (strData.equals("photo_make_5x7")) {
                 intent.putExtra("PRINT_SIZE", 4);
             } else if (strData.equals("photo_make_6x8")) {
                 intent.putExtra("PRINT_SIZE", 5);
             } else if (strData.equals("photo_make_8x10")) {
                 intent.putExtra("PRINT_SIZE", 6);
             } else if (strData.equals("photo_make_a4")) {
                 intent.putExtra("PRINT_SIZE", 10);
             } else if (strData.equals("photo_make_10x14")) {
                 intent.putExtra("PRINT_SIZE", 7);
             } else if (strData.equals("photo_make_11x14")) {
                 intent.putExtra("PRINT_SIZE", 8);
             } else if (strData.equals("photo_make_12x17")) {
                 intent.putExtra("PRINT_SIZE", 9);
             }
             intent.putExtra("PRINT_INFO", orderItem);
             BookmarkStore.bookmarks.clear();
             startActivity(intent);
             return;
         } else if (strData.equals("identi_make")) {
             // Flow shared by the print products that follow. When local data is out of date, a
             // download dialog is shown, and the product screen opens on dismiss only if the
             // dialog reports completion. Otherwise the intent is built here and started by the
             // shared tail. Cancelling the download leaves the user on the home page.
             if (PhotoService.hasPendingUpdates(MainHomeActivity.this)) {
                 ProductDownloadDialog dialog = new ProductDownloadDialog(MainHomeActivity.this);
                 dialog.show();
                 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                     @Override
                     public void onDismiss(DialogInterface dialog) {
                         ProductDownloadDialog dlg = (ProductDownloadDialog) dialog;
                         if (dlg.finished) {
                             Intent intent = new Intent(MainHomeActivity.this, ProductIDSelectActivity.class);
                             startActivity(intent);
                             BookmarkStore.bookmarks.clear();
                         }
                     }
                 });
                 return;
             } else {
                 intent = new Intent(MainHomeActivity.this, ProductIDSelectActivity.class);
             }
         } else if (strData.equals("designid_make")) {
             // Same flow for design ID prints. The dialog's downloadDone flag decides whether the
             // selection screen opens.
             if (DesignIdUpdateDialog.needsUpdate(MainHomeActivity.this)) {
                 DesignIdUpdateDialog dialog = new DesignIdUpdateDialog(MainHomeActivity.this);
                 dialog.show();
                 dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                 {

                     @Override
                     public void onDismiss(DialogInterface dialog)
                     {
                         DesignIdUpdateDialog dlg = (DesignIdUpdateDialog)dialog;
                         if (dlg.downloadDone)
                         {
                             Intent intent = new Intent(MainHomeActivity.this, DesignIDSelectActivity.class);
                             startActivity(intent);
                             BookmarkStore.bookmarks.clear();
                         }
                     }
                 });
                 return;
             }
             else
             {
                 intent = new Intent(MainHomeActivity.this, DesignIDSelectActivity.class);
             }
         } else if (strData.equals("wallet_make")) {
                 // Same flow for wallet prints, checked through WalletXml. downloadDone decides
                 // whether the screen opens.
                 if (WalletXml.needsThemeUpdate(MainHomeActivity.this)) {
                     PrintProductDownloadDialog dialog = new PrintProductDownloadDialog(MainHomeActivity.this);
                     dialog.show();
                     dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                         @Override
                         public void onDismiss(DialogInterface dialog) {
                             PrintProductDownloadDialog dlg = (PrintProductDownloadDialog) dialog;
                             if (dlg.downloadDone) {
                                 Intent intent = new Intent(MainHomeActivity.this, ProductWalletSelectActivity.class);
                                 startActivity(intent);
                                 BookmarkStore.bookmarks.clear();
                             }
                         }
                     });
                     return;
                 } else {
                     intent = new Intent(MainHomeActivity.this, ProductWalletSelectActivity.class);
                 }
         } else if (strData.equals("polaroid_make")) {
             // Same flow for polaroid prints. The dialog's finished flag decides whether the
             // screen opens.
             if (PolaroidUtils.isProductInfoOutdated(MainHomeActivity.this)) {
                 PolaroidDialog dialog = new PolaroidDialog(MainHomeActivity.this);
                 dialog.show();
                 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                     @Override
                     public void onDismiss(DialogInterface dialog) {
                         PolaroidDialog dlg = (PolaroidDialog) dialog;
                         if (dlg.finished) {
                             Intent intent = new Intent(MainHomeActivity.this, ProductPolaroidSelectActivity.class);
                             startActivity(intent);
                             BookmarkStore.bookmarks.clear();
                         }
                     }
                 });
                 return;
             } else {
                 intent = new Intent(MainHomeActivity.this, ProductPolaroidSelectActivity.class);
             }
         } else if (strData.equals("square_make")) {
             // Same flow for square prints, through PrintSquareUtils and its download dialog.
             if (PrintSquareUtils.needsProductUpdate(MainHomeActivity.this)) {
                 PrintDownloadDialog dialog = new PrintDownloadDialog(MainHomeActivity.this);
                 dialog.show();
                 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                     @Override
                     public void onDismiss(DialogInterface dialog) {
                         PrintDownloadDialog dlg = (PrintDownloadDialog) dialog;
                         if (dlg.finished) {
                             Intent intent = new Intent(MainHomeActivity.this, ProductSquareSelectActivity.class);
                             startActivity(intent);
                             BookmarkStore.bookmarks.clear();
                         }
                     }
                 });
                 return;
             } else {
                 intent = new Intent(MainHomeActivity.this, ProductSquareSelectActivity.class);
             }
         } else if (strData.equals("division_make")) {
             // Same flow for divided prints. The direct launch follows the if instead of sitting
             // in an else, with the same effect.
             if (PartitionLoader.isPartitionOutdated(MainHomeActivity.this)) {
                 PartitionDownloadDialog dialog = new PartitionDownloadDialog(MainHomeActivity.this);
                 dialog.show();
                 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                     @Override
                     public void onDismiss(DialogInterface dialog) {
                         PartitionDownloadDialog dlg = (PartitionDownloadDialog) dialog;
                         if (dlg.finished) {
                             Intent intent = new Intent(MainHomeActivity.this, ProductPartitionSelectActivity.class);
                             startActivity(intent);
                             BookmarkStore.bookmarks.clear();
                         }
                     }
                 });
                 return;
             }
             intent = new Intent(MainHomeActivity.this, ProductPartitionSelectActivity.class);

         } else if (strData.equals("frame_photo_make") || strData.equals("frame_mat_make")) {
             // The catalog is constructed on a worker thread, and onPostExecute then reads the
             // static downloadNeeded flag on the main thread. When a download is needed, a confirm
             // dialog runs first and the frame screen opens only if the user confirmed. FRAME_TYPE
             // carries the raw photo or mat code in both paths.
             new AsyncTask<Void, Void, Void>() {

                 @Override
                 protected Void doInBackground(Void... params) {
                     new PhotoFrameCatalog(MainHomeActivity.this);
                     return null;
                 }

                 @Override
                 protected void onPostExecute(Void result) {
                     if (PhotoFrameCatalog.downloadNeeded) {
                         ConfirmDialog dialog = new ConfirmDialog(MainHomeActivity.this);
                         dialog.show();
                         dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                             @Override
                             public void onDismiss(DialogInterface dialog) {
                                 ConfirmDialog dlg = (ConfirmDialog) dialog;
                                 if (dlg.confirmed) {
                                     Intent i = new Intent(MainHomeActivity.this, PhotoFrameMainActivity.class);
                                     i.putExtra("FRAME_TYPE", strData);
                                     BookmarkStore.bookmarks.clear();
                                     startActivity(i);
                                 }
                             }
                         });
                     } else {
                         Intent i = new Intent(MainHomeActivity.this, PhotoFrameMainActivity.class);
                         i.putExtra("FRAME_TYPE", strData);
                         BookmarkStore.bookmarks.clear();
                         startActivity(i);
                     }
                 }
             }.execute();
             return;
         } else if (strData.equals("simple_lineframe_make")) {
             // Line frames and the premium frames share one design screen: simple, jumbo, mat,
             // solid, diasec and crystal give Product 1, 11, 21, 41, 31 and 51.
             intent = new Intent(MainHomeActivity.this, PhotoFrameDesignSelectActivity.class);
             intent.putExtra("Product", 1);
         } else if (strData.equals("jumbo_lineframe_make")) {
             intent = new Intent(MainHomeActivity.this, PhotoFrameDesignSelectActivity.class);
             intent.putExtra("Product", 11);
         } else if (strData.equals("mat_lineframe_make")) {
             intent = new Intent(MainHomeActivity.this, PhotoFrameDesignSelectActivity.class);
             intent.putExtra("Product", 21);

         } else if (strData.equals("cp_solidframe_make")) {
                     intent = new Intent(MainHomeActivity.this, PhotoFrameDesignSelectActivity.class);
                     intent.putExtra("Product", 41);
         } else if (strData.equals("cp_diasecframe_make")) {
             intent = new Intent(MainHomeActivity.this, PhotoFrameDesignSelectActivity.class);
             intent.putExtra("Product", 31);
         } else if (strData.equals("cp_crystalframe_make")) {
             intent = new Intent(MainHomeActivity.this, PhotoFrameDesignSelectActivity.class);
             intent.putExtra("Product", 51);
         } else if (strData.equals("aluminum_make")) {
             // Fetches the server config into a local file, reads its update_version and compares
             // it with the stored "aluminum_local_version". If the server number is higher,
             // products and frames are loaded in the background and a download dialog lists them;
             // otherwise the design screen opens at once. Example: stored 4 and server 5 shows the
             // dialog; stored 5 and server 5 opens the screen.
             new AsyncTask<Void, Void, Void>(){
                 int version = 0;
                 ArrayList<BookData> products = new ArrayList<>();

                 @Override
                 protected void onPreExecute() {
                     super.onPreExecute();
                 }

                 @Override
                 protected Void doInBackground(Void... params) {
                     String xmlFile;
                     int localVersion = AppUtils.getPrefInt(MainHomeActivity.this, "aluminum_local_version");
                     AppUtils.getServerUrl(MainHomeActivity.this);
                     xmlFile = AluminumCatalog.buildXmlPath("https://app100.photoapp.example//download/aluminum_s1/config.asp");
                     AppUtils.downloadFile("https://app100.photoapp.example//download/aluminum_s1/config.asp", xmlFile);
                     // If the download or parse fails, localVersion keeps the stored number. The
                     // comparison below is then false, and the design screen opens without an
                     // update.
                     try {
                         FileInputStream inputStream = new FileInputStream(xmlFile);
                         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                         factory.setExpandEntityReferences(false);
                         DocumentBuilder builder = factory.newDocumentBuilder();
                         Document document = builder.parse(inputStream);
                         NodeList nodes = document.getDocumentElement().getChildNodes();
                         // Only direct element children of the root are inspected. If there are
                         // several update_version elements, the last one wins.
                         for (int i = 0; i < nodes.getLength(); i++) {
                             Node node = nodes.item(i);
                             if (node.getNodeType() != Node.ELEMENT_NODE) {
                                 continue;
                             }
                             String name = node.getNodeName();
                             if (name.equals("update_version")) {
                                 localVersion = Integer.parseInt(node.getTextContent());
                             }
                         }
                     } catch (IOException e1) {
                         e1.printStackTrace();

                     } catch (ParserConfigurationException e1) {
                         e1.printStackTrace();
                     } catch (SAXException e1) {
                         e1.printStackTrace();
                     }
                     version = localVersion;
                     if (version > AppUtils.getPrefInt(MainHomeActivity.this, "aluminum_local_version")) {
                         products = AluminumCatalog.loadProducts(MainHomeActivity.this, false);
                         AluminumCatalog.loadFrames(MainHomeActivity.this, true);
                     }
                     return null;
                 }

                 @Override
                 protected void onPostExecute(Void aVoid) {
                     if (version > AppUtils.getPrefInt(MainHomeActivity.this, "aluminum_local_version")) {
                         app.quasaria.ProductDownloadDialog dialog = new app.quasaria.ProductDownloadDialog(MainHomeActivity.this);
                         dialog.products = products;
                         dialog.show();
                         // The server version travels to AluminumDismissListener inside a
                         // VersionCheck holder, since the listener is created outside this task.
                         ProductLauncher.AluminumVersionCheckTask check = new ProductLauncher().new AluminumVersionCheckTask();
                         check.version = version;
                         dialog.setOnDismissListener(new AluminumDismissListener(check));
                     } else {
                         Intent intent = new Intent(MainHomeActivity.this, AluminumFrameDesignSelectActivity.class);
                         startActivity(intent);
                         BookmarkStore.bookmarks.clear();
                     }
                 }
             }.execute();
             return;
         } else if (strData.contains("makemask")) {
             // Mask codes keep the raw code as productCode. An update is needed when either the
             // server config version or the layout version from MaskXmlLoader is above its stored
             // value. Both numbers and the code then go to MaskDismissListener; otherwise the
             // image selection screen opens with ProductCode.
             final String productCode = strData;
             new AsyncTask<Void, Void, Void>() {
                 int version = 0;
                 int layoutVersion = 0;
                 @Override
                 protected void onPreExecute() {
                     super.onPreExecute();
                 }

                 @Override
                 protected Void doInBackground(Void ... params) {
                     int localVersion = AppUtils.getPrefInt(MainHomeActivity.this, "mask_config_local_version");
                     AppUtils.getServerUrl(MainHomeActivity.this);
                     // Unlike the aluminum and diagonal paths, the config file is saved under the
                     // mask folder instead of at a path derived from the URL.
                     String localPath = StoragePaths.maskFolderPath + "config.asp";
                     AppUtils.downloadFile("https://app100.photoapp.example/download/mask_s1/config.asp", localPath);
                     try {
                         FileInputStream inputStream = new FileInputStream(localPath);
                         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                         factory.setExpandEntityReferences(false);
                         DocumentBuilder builder = factory.newDocumentBuilder();
                         Document document = builder.parse(inputStream);
                         NodeList nodes = document.getDocumentElement().getChildNodes();
                         for (int i=0; i<nodes.getLength(); i++) {
                             Node node = nodes.item(i);
                             if (node.getNodeType() != Node.ELEMENT_NODE) {
                                 continue;
                             }
                             String name = node.getNodeName();
                             if (name.equals("update_version")) {
                                 localVersion = Integer.parseInt(node.getTextContent());
                             }
                         }
                     } catch (IOException e1) {
                         e1.printStackTrace();
                     } catch (ParserConfigurationException e1) {
                         e1.printStackTrace();
                     } catch (SAXException e1) {
                         e1.printStackTrace();
                     }
                     version = localVersion;
                     layoutVersion = MaskXmlLoader.loadLayoutVersion(MainHomeActivity.this);
                     return null;
                 }

                 @Override
                 protected void onPostExecute(Void result) {
                     if (version > AppUtils.getPrefInt(MainHomeActivity.this, "mask_config_local_version") ||
                             layoutVersion > AppUtils.getPrefInt(MainHomeActivity.this, "mask_layout_local_version")) {
                         MaskDownloadDialog dialog = new MaskDownloadDialog(MainHomeActivity.this);
                         dialog.show();

                         ProductLauncher.MaskVersionCheckTask check = new ProductLauncher().new MaskVersionCheckTask();
                         check.configVersion = version;
                         check.layoutVersion = layoutVersion;
                         check.productCode = productCode;
                         dialog.setOnDismissListener(new MaskDismissListener(check));
                     }
                     else
                     {
                         Intent intent = new Intent(MainHomeActivity.this, MaskSelectImageActivity.class);
                         intent.putExtra("ProductCode", productCode);
                         startActivity(intent);
                         BookmarkStore.bookmarks.clear();
                     }

                 }
             }.execute();
             return;
         } else if (strData.equals("diagonal_make")) {
             // Same version check as aluminum, against "diagonal_local_version", using
             // ProductCatalog and DownloadDialog from the download2 package and
             // DiagonalDesignDismissListener.
             new AsyncTask<Void, Void, Void>(){
                 int version = 0;
                 ArrayList<BookData> products = new ArrayList<>();

                 @Override
                 protected void onPreExecute() {
                     super.onPreExecute();
                 }

                 @Override
                 protected Void doInBackground(Void... params) {
                     String xmlFile;
                     int localVersion = AppUtils.getPrefInt(MainHomeActivity.this, "diagonal_local_version");
                     AppUtils.getServerUrl(MainHomeActivity.this);
                     xmlFile = ProductCatalog.getLocalXmlPath("https://app100.photoapp.example/download/diagonal_s1/config.asp");
                     AppUtils.downloadFile("https://app100.photoapp.example/download/diagonal_s1/config.asp", xmlFile);
                     try {
                         FileInputStream inputStream = new FileInputStream(xmlFile);
                         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                         factory.setExpandEntityReferences(false);
                         DocumentBuilder builder = factory.newDocumentBuilder();
                         Document document = builder.parse(inputStream);
                         NodeList nodes = document.getDocumentElement().getChildNodes();
                         for (int i = 0; i < nodes.getLength(); i++) {
                             Node node = nodes.item(i);
                             if (node.getNodeType() != Node.ELEMENT_NODE) {
                                 continue;
                             }
                             String name = node.getNodeName();
                             if (name.equals("update_version")) {
                                 localVersion = Integer.parseInt(node.getTextContent());
                             }
                         }
                     } catch (IOException e1) {
                         e1.printStackTrace();

                     } catch (ParserConfigurationException e1) {
                         e1.printStackTrace();
                     } catch (SAXException e1) {
                         e1.printStackTrace();
                     }
                     version = localVersion;
                     if (version > AppUtils.getPrefInt(MainHomeActivity.this, "diagonal_local_version")) {
                         products = ProductCatalog.loadProducts(MainHomeActivity.this, false);
                         ProductCatalog.reloadCatalog(MainHomeActivity.this, true);
                     }
                     return null;
                 }

                 @Override
                 protected void onPostExecute(Void aVoid) {
                     if (version > AppUtils.getPrefInt(MainHomeActivity.this, "diagonal_local_version")) {
                         DownloadDialog dialog = new DownloadDialog(MainHomeActivity.this);
                         dialog.products = products;
                         dialog.show();
                         ProductLauncher.DiagonalVersionCheckTask check = new ProductLauncher().new DiagonalVersionCheckTask();
                         check.version = version;
                         dialog.setOnDismissListener(new DiagonalDesignDismissListener(check));
                     } else {
                         Intent intent = new Intent(MainHomeActivity.this, DiagonalFrameDesignSelectActivity.class);
                         startActivity(intent);
                         BookmarkStore.bookmarks.clear();
                     }
                 }
             }.execute();

             return;
         } else if (strData.equals("frame_metal_make") || strData.equals("metal_square_make") || strData.equals("metal_rectangle_make"))
         {
             // All three metal codes open the same design screen. Both the download check and the
             // design list are read in the background. The dialog's complete flag must be true
             // before the screen opens, so a cancelled download returns to the home page.
             new AsyncTask<Void, Void, Void>() {
                 private boolean needsUpdate = false;
                 private ArrayList<BookResource> resources = new ArrayList<BookResource>();

                 @Override
                 protected Void doInBackground(Void... params)
                 {
                     needsUpdate = androidx.activity.MetalFrameCatalog.needsDownload(MainHomeActivity.this);
                     resources = androidx.activity.MetalFrameCatalog.designs(MainHomeActivity.this);
                     return null;
                 }

                 @Override
                 protected void onPostExecute(Void result)
                 {
                     if (needsUpdate)
                     {
                         app.download.DownloadDialog dialog = new app.download.DownloadDialog(MainHomeActivity.this);
                         dialog.products = resources;
                         dialog.show();
                         dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                         {
                             @Override
                             public void onDismiss(DialogInterface dialog)
                             {

                                 if (!(((app.download.DownloadDialog) dialog).complete))
                                 {
                                     return;
                                 }

                                 Intent intent = new Intent(MainHomeActivity.this, MetalFrameDesignSelectActivity.class);
                                 startActivity(intent);
                                 BookmarkStore.bookmarks.clear();
                             }
                         });
                     }
                     else
                     {
                         Intent intent = new Intent(MainHomeActivity.this, MetalFrameDesignSelectActivity.class);
                         startActivity(intent);
                         BookmarkStore.bookmarks.clear();
                     }
                 }
             }.execute();

             return;
         }
         else if (strData.equals("cydavo_3x5_H_make") ||
                 strData.equals("cydavo_5x5_H_make"))
         {
                 // Both hard-cover sizes share PACK_COVER_TYPE "H" and both soft-cover sizes share
                 // "S"; the size itself is not passed on.
                 intent = new Intent(MainHomeActivity.this, CydaVoThemeMainActivity.class);
                 intent.putExtra("PACK_COVER_TYPE", "H");
         }
         else if (strData.equals("cydavo_3x5_S_make") ||
                 strData.equals("cydavo_5x5_S_make"))
         {
                 intent = new Intent(MainHomeActivity.this, CydaVoThemeMainActivity.class);
                 intent.putExtra("PACK_COVER_TYPE", "S");
         }
         else if (strData.equals("i_cydavo_3x5_S_make"))
         {
             // The i_ variant is the soft-cover launch with PRIVATE_IC 1 added.
             intent = new Intent(MainHomeActivity.this, CydaVoThemeMainActivity.class);
             intent.putExtra("PRIVATE_IC", 1);
             intent.putExtra("PACK_COVER_TYPE", "S");
         }
         else if (strData.equals("case_hard_make") || strData.equals("case_tough_make"))
         {
             // Hard cases get caseType 1 and tough cases 2. This happens either after the download
             // dialog finishes or directly when no update is needed.
             if (CaseCatalog.needsUpdate(MainHomeActivity.this))
             {
                 CydaVanHardBumperDownloadDialog dialog = new CydaVanHardBumperDownloadDialog(MainHomeActivity.this);
                 dialog.show();
                 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                     @Override
                     public void onDismiss(DialogInterface dialog) {
                         CydaVanHardBumperDownloadDialog dlg = (CydaVanHardBumperDownloadDialog) dialog;
                         if (dlg.finished) {
                             Intent intent = new Intent(MainHomeActivity.this, CydaVanSelectActivity.class);
                             if (strData.equals("case_hard_make")) {
                                 intent.putExtra("caseType", 1);
                             } else if (strData.equals("case_tough_make")) {
                                 intent.putExtra("caseType", 2);
                             }
                             startActivity(intent);
                             BookmarkStore.bookmarks.clear();
                         }
                     }
                 });
                 return;
             } else {
                 intent = new Intent(MainHomeActivity.this, CydaVanSelectActivity.class);
                 if (strData.equals("case_hard_make")) {
                     intent.putExtra("caseType", 1);
                 } else if (strData.equals("case_tough_make")) {
                     intent.putExtra("caseType", 2);
                 }
             }

         }
         else if (strData.equals("case_note9_make") )
         {
             // The note9 case always gets caseType 1. Its dialog's updateSaved flag decides
             // whether the screen opens after a download.
             if (CydaVanManager.needsUpdate(MainHomeActivity.this))
             {
                 CydaVanDownloadDialog dialog = new CydaVanDownloadDialog(MainHomeActivity.this);
                 dialog.show();
                 dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                 {

                     @Override
                     public void onDismiss(DialogInterface dialog)
                     {
                         CydaVanDownloadDialog dlg = (CydaVanDownloadDialog)dialog;
                         if (dlg.updateSaved)
                         {
                             Intent intent = new Intent(MainHomeActivity.this, CydaVan9SelectActivity.class);
                             intent.putExtra("caseType", 1);
                             startActivity(intent);
                             BookmarkStore.bookmarks.clear();
                         }
                     }
                 });
                 return;
             }
             else
             {
                 intent = new Intent(MainHomeActivity.this, CydaVan9SelectActivity.class);
                 intent.putExtra("caseType", 1);
             }
         }
         else if (strData.equals("calendar_make_8x6") || strData.equals("calendar_make_6x8") || strData.equals("calendar_make_11x8D") || strData.equals("calendar_make_8x4")
                  || strData.equals("calendar_make_8x6_wood") || strData.equals("calendar_make_8x4_wood") || strData.equals("calendar_make_11x16_wood") || strData.equals("calendar_make_11x16")
                  || strData.equals("calendar_make_15x22") || strData.equals("calendar_make_11x8W") || strData.equals("calendar_make_15x10") || strData.equals("calendar_make_11x8S")
                  || strData.equals("calendar_make") || strData.equals("calendar_make_8x6_desk") || strData.equals("calendar_make_11x8_desk") || strData.equals("calendar_make_11x8_wall")
                  || strData.equals("calendar_make_15x10_wall") || strData.equals("calendar_make_4x5_mini") || strData.equals("calendar_make_4x5") || strData.equals("calendar_make_20x28") )
         {
             // Several codes share a Product number: "_8x6" and "_8x6_desk" give 21, "_11x8D" and
             // "_11x8_desk" 22, "_11x8W" and "_11x8_wall" 23, "_15x10" and "_15x10_wall" 24,
             // "_4x5" and "_4x5_mini" 33. The plain "calendar_make" code passes the list test but
             // matches no size, so it opens the screen without a Product extra.
             intent = new Intent(MainHomeActivity.this, CalendarDesignSelectActivity.class);
             if (strData.equals("calendar_make_8x6") || strData.equals("calendar_make_8x6_desk")) {
                 intent.putExtra("Product", 21);
             } else if (strData.equals("calendar_make_6x8")) {
                 intent.putExtra("Product", 25);
             } else if (strData.equals("calendar_make_11x8D") || strData.equals("calendar_make_11x8_desk")) {
                 intent.putExtra("Product", 22);
             } else if (strData.equals("calendar_make_8x4")) {
                 intent.putExtra("Product", 26);
             } else if (strData.equals("calendar_make_11x8W") || strData.equals("calendar_make_11x8_wall")) {
                 intent.putExtra("Product", 23);
             } else if (strData.equals("calendar_make_15x10") || strData.equals("calendar_make_15x10_wall")) {
                 intent.putExtra("Product", 24);
             } else if (strData.equals("calendar_make_8x6_wood")) {
                 intent.putExtra("Product", 27);
             } else if (strData.equals("calendar_make_8x4_wood")) {
                 intent.putExtra("Product", 28);
             } else if (strData.equals("calendar_make_11x16_wood")) {
                 intent.putExtra("Product", 29);
             } else if (strData.equals("calendar_make_11x16")) {
                 intent.putExtra("Product", 30);
             } else if (strData.equals("calendar_make_15x22")) {
                 intent.putExtra("Product", 31);
             }
             else if (strData.equals("calendar_make_20x28")) {
                 intent.putExtra("Product", 34);
             }
             else if (strData.equals("calendar_make_11x8S")) {
                 intent.putExtra("Product", 32);
             } else if (strData.equals("calendar_make_4x5_mini") || strData.equals("calendar_make_4x5")) {
                 intent.putExtra("Product", 33);
             }
         }
         else if (strData.equals("calendar_s8_make_8x6") || strData.equals("calendar_s8_make_6x8") || strData.equals("calendar_s8_make_11x8D") || strData.equals("calendar_s8_make_8x4")
                  || strData.equals("calendar_s8_make_8x6_wood") || strData.equals("calendar_s8_make_8x4_wood") || strData.equals("calendar_s8_make_11x16_wood") || strData.equals("calendar_s8_make_11x16")
                  || strData.equals("calendar_s8_make_15x22") || strData.equals("calendar_s8_make_20x28") || strData.equals("calendar_s8_make_11x8W") || strData.equals("calendar_s8_make_15x10") || strData.equals("calendar_s8_make_11x8S")
                  || strData.equals("calendar_s8_make") || strData.equals("calendar_s8_make_8x6_desk") || strData.equals("calendar_s8_make_11x8_desk") || strData.equals("calendar_s8_make_11x8_wall")
                  || strData.equals("calendar_s8_make_15x10_wall") || strData.equals("calendar_s8_make_4x5_mini") || strData.equals("calendar_s8_make_4x5")
                 )
         {
             // Same numbering as the calendar branch above, sent to the S8 design screen. The
             // plain "calendar_s8_make" likewise gets no Product extra.
             intent = new Intent(MainHomeActivity.this, CalendarS8_DesignSelectActivity.class);
             if (strData.equals("calendar_s8_make_8x6") || strData.equals("calendar_s8_make_8x6_desk")) {
                 intent.putExtra("Product", 21);
             } else if (strData.equals("calendar_s8_make_6x8")) {
                 intent.putExtra("Product", 25);
             } else if (strData.equals("calendar_s8_make_11x8D") || strData.equals("calendar_s8_make_11x8_desk")) {
                 intent.putExtra("Product", 22);
             } else if (strData.equals("calendar_s8_make_8x4")) {
                 intent.putExtra("Product", 26);
             } else if (strData.equals("calendar_s8_make_11x8W") || strData.equals("calendar_s8_make_11x8_wall")) {
                 intent.putExtra("Product", 23);
             } else if (strData.equals("calendar_s8_make_15x10") || strData.equals("calendar_s8_make_15x10_wall")) {
                 intent.putExtra("Product", 24);
             } else if (strData.equals("calendar_s8_make_8x6_wood")) {
                 intent.putExtra("Product", 27);
             } else if (strData.equals("calendar_s8_make_8x4_wood")) {
                 intent.putExtra("Product", 28);
             } else if (strData.equals("calendar_s8_make_11x16_wood")) {
                 intent.putExtra("Product", 29);
             } else if (strData.equals("calendar_s8_make_11x16")) {
                 intent.putExtra("Product", 30);
             } else if (strData.equals("calendar_s8_make_15x22")) {
                 intent.putExtra("Product", 31);
             }
             else if (strData.equals("calendar_s8_make_20x28")) {
                 intent.putExtra("Product", 34);
             }
             else if (strData.equals("calendar_s8_make_11x8S")) {
                 intent.putExtra("Product", 32);
             } else if (strData.equals("calendar_s8_make_4x5_mini") || strData.equals("calendar_s8_make_4x5")) {
                 intent.putExtra("Product", 33);
             }
         }
         else if (strData.equals("instagram_make_hard_8x6"))
         {
             // Instagram books start their screen here and return, so they do not clear the
             // bookmark list. Cover 1 goes with the hard code and 2 with the soft code.
             intent = new Intent(MainHomeActivity.this, InstagramBookThemeMainActivity.class);
             intent.putExtra("Cover", 1);
             startActivity(intent);
             return;
         }
         else if (strData.equals("instagram_make_soft_8x6"))
         {
             intent = new Intent(MainHomeActivity.this, InstagramBookThemeMainActivity.class);
             intent.putExtra("Cover", 2);
             startActivity(intent);
             return;
         }
         else if (strData.indexOf("event_list") == 0)
         {
             // Codes starting with "event_list" open the event page with the usual login and SNS
             // query. Anything after the prefix is appended as extra query text: substring(11)
             // skips the 10 characters of "event_list" plus one separator. Example:
             // "event_list^idx=5" appends "&idx=5", and plain "event_list" appends nothing.
             Intent eventIntent = new Intent(MainHomeActivity.this, WebViewActivity.class);
             eventIntent.putExtra("TITLE", "이벤트");
             AppUtils.getServerUrl(MainHomeActivity.this);
             SharedPreferences sharedPref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);

             String eventUrl = "https://app100.photoapp.example//service/event/list.s2.asp?login_id=";
             if ((sharedPref.getBoolean("loginstatus", false) == true || sharedPref.getString("guest", "0").equals("1")) && !sharedPref.getString("autologin_userid","").equals("")) {
                 eventUrl = eventUrl + sharedPref.getString("autologin_userid", "");
             }
             eventUrl += "&version="+StoragePaths.appVersion;
             eventUrl += "&sns_site=" + sharedPref.getString("user_sns_site", "");
             eventUrl += "&sns_id=" + sharedPref.getString("user_sns_id", "");
             eventUrl += "&sns_key=" + sharedPref.getString("user_sns_key", "");
             eventUrl += "&frkey=" + sharedPref.getString("friend_invitation", "");
             if (!strData.equals("event_list")) {
                 eventUrl = new StringBuilder().append(eventUrl).append("&").append(strData.substring(11)).toString();
             }
             eventIntent.putExtra("URL", eventUrl);
             eventIntent.putExtra("ISROOT", true);
             eventIntent.putExtra("FROM_EVENT_WEB", true);
             startActivityForResult(eventIntent, 1);
             overridePendingTransition(0, 0);
             return;
         }
         else if(strData.indexOf("xbanner_make_6x13") == 0)
         {
             // indexOf(...) == 0 is a prefix test, so these codes may carry extra text after the
             // product name and still match.
             intent = new Intent(MainHomeActivity.this, XbannerDesignSelectActivity.class);
             intent.putExtra("selected_category", 0);
         }
         else if(strData.indexOf("xbanner_make_7.5x16.5") == 0)
         {
             intent = new Intent(MainHomeActivity.this, XbannerDesignSelectActivity.class);
             intent.putExtra("selected_category", 1);
         }
         else if(strData.indexOf("photobtn_make") == 0)
         {
             intent = new Intent(MainHomeActivity.this, PhotoBtnDesignSelectActivity.class);
             intent.putExtra("selected_category", 0);
         }
         else if(strData.indexOf("elderen_make_8x3") == 0)
         {
             intent = new Intent(MainHomeActivity.this, EldeRenDesignSelectActivity.class);
         }
         else if (strData.indexOf("slogan_make_12x3.5") == 0)
         {
             // Slogans, posters and 5x7 photo cards share one output design screen. Slogans
             // 12x3.5, 14x4 and 18x5 give 1, 2 and 3; posters A4, A3 and A2 give 11, 12 and 13;
             // the 5x7 card gives 21.
             intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
             intent.putExtra("Product", 1);
         }
         else if (strData.indexOf("slogan_make_14x4") == 0)
         {
             intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
             intent.putExtra("Product", 2);
         }
         else if (strData.indexOf("slogan_make_18x5") == 0)
         {
             intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
             intent.putExtra("Product", 3);
         }
         else if (strData.indexOf("poster_make_a4") == 0)
         {
             intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
             intent.putExtra("Product", 11);
         }
         else if (strData.indexOf("poster_make_a3") == 0)
         {
             intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
             intent.putExtra("Product", 12);
         }
         else if (strData.indexOf("poster_make_a2") == 0)
         {
             intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
             intent.putExtra("Product", 13);
         }
         else if (strData.indexOf("photocard_make_5x7") == 0)
         {
             intent = new Intent(MainHomeActivity.this, OutputDesignSelectActivity.class);
             intent.putExtra("Product", 21);
         }

         // 스티커 제작
         else if (strData.indexOf("sticker_make_5x5") == 0)
         {
             // Sticker sizes 5x5, 2x2, 1x1 and 3x2 give Product 1 to 4 on the sticker design
             // screen. Custom, tattoo and card stickers further down give 5, 7 and 8 on the same
             // screen.
             intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
             intent.putExtra("Product", 1);
         }
         else if (strData.indexOf("sticker_make_2x2") == 0)
         {
             intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
             intent.putExtra("Product", 2);
         }
         else if (strData.indexOf("sticker_make_1x1") == 0)
         {
             intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
             intent.putExtra("Product", 3);
         }
         else if (strData.indexOf("sticker_make_3x2") == 0)
         {
             intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
             intent.putExtra("Product", 4);
         }
         else if (strData.indexOf("sticker_make_9x8") == 0)
         {
             // The 9x8 sticker skips the design list. A mode-6 StickerProject is filled in the
             // background behind a non-cancellable loading dialog, then handed straight to the
             // update screen.
             new AsyncTask<Void, Void, Void>() {
                 private LoadingDialog loadingDialog;
                 private StickerProject project;

                 @Override
                 protected void onPreExecute()
                 {
                     super.onPreExecute();
                     loadingDialog = new LoadingDialog(MainHomeActivity.this);
                     loadingDialog.setCancelable(false);
                     loadingDialog.show();

                     project = new StickerProject();
                     project.mode = 6;
                 }

                 @Override
                 protected Void doInBackground(Void ... params)
                 {
                     StickerCatalog stickerCatalog = new StickerCatalog(6, MainHomeActivity.this);
                     // Without options or designs (a failed or empty load) the project keeps no
                     // photos, and onPostExecute reports the failure.
                     if (stickerCatalog.options.size() == 0 || stickerCatalog.products.size() == 0)
                         return null;
                     // maxCount comes from the first option's index, and every slot is filled with
                     // the first product; photoNames gets that product's fontStyle once. Example:
                     // a first option with index 4 gives four identical photos and one name.
                     project.maxCount = stickerCatalog.options.get(0).index;

                     for (int i = 0; i < project.maxCount; i++)
                     {
                         project.photos.add(stickerCatalog.products.get(0));
                     }
                     project.photoNames.add(project.photos.get(0).fontStyle);
                     return null;
                 }

                 @Override
                 protected void onPostExecute(Void result)
                 {
                     // The loading dialog closes in every case. An empty project means the catalog
                     // gave nothing to use, so only a network warning appears and no screen opens.
                     loadingDialog.dismiss();
                     if (project.photos.size() == 0)
                     {
                         ToastHelper.makeToast(MainHomeActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", 2000).show();
                         return;
                     }
                     Intent intent = new Intent(MainHomeActivity.this, StickerDesignUpdateActivity.class);
                     // The project goes both as the "Sticker" extra and as the static
                     // currentSticker, and the bookmark list is cleared after the start.
                     intent.putExtra("Sticker", project);
                     StickerDesignUpdateActivity.currentSticker = project;
                     startActivity(intent);
                     BookmarkStore.bookmarks.clear();
                  }
             }.execute();
             return;
         }
         else if (strData.indexOf("long_sticker_make") == 0)
         {
             // Long stickers have their own design screen, with Product 5.
             intent = new Intent(MainHomeActivity.this, LongStickerDesignSelectActivity.class);
             intent.putExtra("Product", 5);
         }
         else if (strData.indexOf("custom_sticker_make") == 0)
         {
             intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
             intent.putExtra("Product", 5);
         }
         else if (strData.indexOf("tincase_make_small") == 0)
         {
             // Tincase sizes carry Product 9, 10 or 11, plus the size word as "selcategorycode".
             intent = new Intent(MainHomeActivity.this, StickerTincaseDesignSelectActivity.class);
             intent.putExtra("Product", 9);
             intent.putExtra("selcategorycode", "small");
         }
         else if (strData.indexOf("tincase_make_middle") == 0)
         {
             intent = new Intent(MainHomeActivity.this, StickerTincaseDesignSelectActivity.class);
             intent.putExtra("Product", 10);
             intent.putExtra("selcategorycode", "middle");
         }
         else if (strData.indexOf("tincase_make_large") == 0)
         {
             intent = new Intent(MainHomeActivity.this, StickerTincaseDesignSelectActivity.class);
             intent.putExtra("Product", 11);
             intent.putExtra("selcategorycode", "large");
         }
         else if (strData.contains("makemagnet"))
         {
             // 자석 제품은 처리하지 않음
             return;
         }
         else if (strData.indexOf("smarttok_make") == 0)
         {
             // Smarttok opens its own design screen with Product 12.
             intent = new Intent(MainHomeActivity.this, SmarttokDesignSelectActivity.class);
             intent.putExtra("Product", 12);
         }
         else if (strData.indexOf("tattoo_sticker_make") == 0)
         {
             intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
             intent.putExtra("Product", 7);
         }
         else if (strData.indexOf("card_sticker_make") == 0)
         {
             intent = new Intent(MainHomeActivity.this, StickerDesignSelectActivity.class);
             intent.putExtra("Product", 8);
         }
         else if (strData.indexOf("4cut_make_U5x7") == 0)
         {
             // An update is needed when the config version is newer than
             // "printQuaneZoPhotoUpdate". Only if it is not are the per-design versions checked,
             // comparing each product's pageCount with its own
             // "printQuaneZoPhotoDesignUpdate_<fontStyle>" value. Example: a product with
             // fontStyle "A" and pageCount 3 against a stored 2 needs an update, and the loop
             // stops there.
             new AsyncTask<Void, Void, Void>() {
                 private boolean needsUpdate = false;

                 @Override
                 protected Void doInBackground(Void ... params)
                 {
                     ArrayList<BookData> products = new ArrayList<BookData>();
                     products.addAll(ProductListParser.loadProducts(MainHomeActivity.this, true));
                     // Default 표지 업데이트 여부 체크
                     int localVersion = AppUtils.getPrefInt(MainHomeActivity.this, "printQuaneZoPhotoUpdate");
                     if (ProductListParser.configVersion > localVersion)
                     {
                         needsUpdate = true;
                     }

                     // 템플릿 디자인 업데이트 여부 체크
                     else
                     {
                         for (BookData product : products)
                         {
                             String key = "printQuaneZoPhotoDesignUpdate_" + product.fontStyle;
                             localVersion = AppUtils.getPrefInt(MainHomeActivity.this, key);
                             if (product.pageCount > localVersion)
                             {
                                 needsUpdate = true;
                                 break;
                             }
                         }
                     }
                     return null;
                 }

                 @Override
                 protected void onPostExecute(Void result)
                 {
                     if (needsUpdate)
                     {
                         quanezo.download.ProductDownloadDialog dialog = new quanezo.download.ProductDownloadDialog(MainHomeActivity.this);
                         dialog.show();
                         dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                             @Override
                             public void onDismiss(DialogInterface dialog) {
                                 quanezo.download.ProductDownloadDialog dlg = (quanezo.download.ProductDownloadDialog) dialog;
                                 // The selection screen opens only when the dialog's
                                 // downloadFinished flag is set; a cancelled download leaves the
                                 // home page showing.
                                 if (dlg.downloadFinished) {
                                     Intent intent = new Intent(MainHomeActivity.this, QuaneZoSelectActivity.class);
                                     startActivity(intent);
                                     BookmarkStore.bookmarks.clear();
                                 }
                             }
                         });
                     }
                     else
                     {
                         Intent intent = new Intent(MainHomeActivity.this, QuaneZoSelectActivity.class);
                         startActivity(intent);
                         BookmarkStore.bookmarks.clear();
                     }
                 }
             }.execute();
             return;
         }
         else if (strData.indexOf("cp_canvas_make") == 0)
         {
             // Canvas frames open their design screen with Product 1; tumblers open theirs with
             // category 0.
             intent = new Intent(MainHomeActivity.this, CanvasFrameDesignSelectActivity.class);
             intent.putExtra("Product", 1);
         }
         else if (strData.indexOf("tumbler_make") == 0)
         {
             intent = new Intent(MainHomeActivity.this, TumblerDesignSelectActivity.class);
             intent.putExtra("selected_category", 0);
         }
         else if (strData.indexOf("photocard_make_3x5") == 0)
         {
             // Photo cards (3x5) and transparent cards open option screens with TYPE 26 and 25.
             intent = new Intent(MainHomeActivity.this, PhotocardOptionActivity.class);
             intent.putExtra("TYPE", 26);
         }
         else if (strData.indexOf("transparency_card_make") == 0)
         {
             intent = new Intent(MainHomeActivity.this, TransparentPhotoCardOptionActivity.class);
             intent.putExtra("TYPE", 25);
         }
         else if (strData.indexOf("vallalix_make_39x13") == 0 || strData.indexOf("vallalix_make_30x10") == 0)
         {
             // Resets the static VallaLixEditActivity.template and picks the size from the prefix:
             // 39x13, otherwise 30x10. It loads the products on the calling thread and starts the
             // layout screen directly, without clearing bookmarks.
             intent = new Intent(MainHomeActivity.this, VallaLixSizeLayoutActivity.class);
             VallaLixEditActivity.template = null;
             String size = strData.indexOf("vallalix_make_39x13") == 0 ? "39x13" : "30x10";
             intent.putExtra("size", size);
             VallaLixConfig.loadProducts(MainHomeActivity.this, true);
             startActivity(intent);
             return;
         } else if (strData.indexOf("big_print_a3_make") == 0
               || strData.indexOf("big_print_a2_make") == 0
               || strData.indexOf("big_print_a1_make") == 0)
         {

             // Reloads the big-print config on a worker thread and compares its updateVersion with
             // "pref_key_big_pring_local_version". The dialog receives the product list and
             // version, and its dismiss listener is attached before it is shown.
             new AsyncTask<Void, Void, Void>() {
                 private boolean needsUpdate = false;

                 @Override
                 protected void onPreExecute()
                 {

                 }

                 @Override
                 protected Void doInBackground(Void... params)
                 {
                     VelroViaConfigLoader.reload(MainHomeActivity.this);
                     int localVersion = AppUtils.getPrefInt(MainHomeActivity.this, "pref_key_big_pring_local_version");
                     needsUpdate = VelroViaConfigLoader.updateVersion > localVersion;

                     return null;
                 }

                 @Override
                 protected void onPostExecute(Void result)
                 {
                    if (needsUpdate)
                    {
                       VelroViaDownloadDialog dialog = new VelroViaDownloadDialog(MainHomeActivity.this);
                       dialog.books = VelroViaConfigLoader.products;
                       dialog.version = VelroViaConfigLoader.updateVersion;
                       dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                       {

                          @Override
                          public void onDismiss(DialogInterface dialog)
                          {
                             VelroViaDownloadDialog dlg = (VelroViaDownloadDialog) dialog;
                             if (dlg.finished)
                             {
                                Intent intent = new Intent(MainHomeActivity.this, VelroViaDesignSelectActivity.class);
                                // Product is set only on an exact match: A1, A2 and A3 give 0, 1
                                // and 2. Codes that merely start with one of these names open the
                                // screen without a Product extra.
                                int nSelected = 0;
                                if (strData.equals("big_print_a1_make"))
                                {
                                   nSelected = 0;
                                   intent.putExtra("Product", nSelected);
                                }
                                else if (strData.equals("big_print_a2_make"))
                                {
                                   nSelected = 1;
                                   intent.putExtra("Product", nSelected);
                                }
                                else if (strData.equals("big_print_a3_make"))
                                {
                                   nSelected = 2;
                                   intent.putExtra("Product", nSelected);
                                }
                                startActivity(intent);
                                BookmarkStore.bookmarks.clear();
                             }
                          }
                       });
                       dialog.show();
                    }
                    else
                    {
                       // Same mapping and launch as the dismiss listener, taken directly when no
                       // update is needed.
                       Intent intent = new Intent(MainHomeActivity.this, VelroViaDesignSelectActivity.class);
                       int nSelected = 0;
                       if (strData.equals("big_print_a1_make"))
                       {
                          nSelected = 0;
                          intent.putExtra("Product", nSelected);
                       }
                       else if (strData.equals("big_print_a2_make"))
                       {
                          nSelected = 1;
                          intent.putExtra("Product", nSelected);
                       }
                       else if (strData.equals("big_print_a3_make"))
                       {
                          nSelected = 2;
                          intent.putExtra("Product", nSelected);
                       }
                       startActivity(intent);
                       BookmarkStore.bookmarks.clear();
                    }
                 }
             }.execute();

             return;
         } else if (strData.equals("card_sleeve_make")) {
             // Card sleeves go straight to the cart through CardSleeveSaveTask, with no design
             // screen.
             new CardSleeveSaveTask().execute();
             return;
         } else if (strData.contains("manual_to_basket")) {
             // CartAddTask receives the whole code and splits it on '^' itself.
             new CartAddTask(strData).execute();
             return;
         } else if (strData.contains("apparel_basket") || strData.contains("apparel_make") || strData.contains("go_to_basket"))
         {
              return;
         } else if (strData.equals("fenralix_app_logout")){
             // The page can force a logout. This clears the session like the member_login path
             // does, but opens no login screen.
             forceLogout(MainHomeActivity.this);
             return;
         } else if (strData.equals("fenralix_app_alarm_no")){
             // Stores the push preference and shows the consent dialog with the matching flag.
             // alarm_yes below does the same with true.
             SharedPreferences.Editor pushEditor = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
             pushEditor.putBoolean("pushNotificationFlag", false);
             pushEditor.commit();
             PushConsentDialog dialog = new PushConsentDialog(MainHomeActivity.this,false);
             dialog.show();
             return;
         } else if (strData.equals("fenralix_app_alarm_yes")){

             SharedPreferences.Editor pushEditor = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
             pushEditor.putBoolean("pushNotificationFlag", true);
             pushEditor.commit();
             PushConsentDialog dialog = new PushConsentDialog(MainHomeActivity.this,true);
             dialog.show();
             return;
         } else if (strData.equals("fenralix_app_alarm_call")) {
             // Opens the system notification settings for this app. The "app_package" and
             // "app_uid" extras are read by older Android versions and
             // "android.provider.extra.APP_PACKAGE" by newer ones. Request 33 makes
             // onActivityResult reload the main page afterwards.
             Intent notiIntent = new Intent();
             notiIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
             notiIntent.putExtra("app_package", MainHomeActivity.this.getPackageName());
             notiIntent.putExtra("app_uid", MainHomeActivity.this.getApplicationInfo().uid);
             notiIntent.putExtra("android.provider.extra.APP_PACKAGE", MainHomeActivity.this.getPackageName());
             startActivityForResult(notiIntent,33);
             return;
         } else if (strData.contains("html5_to_basket")) {
             // HTML5-edited products are saved to the cart by CartSaveTask, which then opens the
             // cart screen.
             new CartSaveTask(strData).execute();
             return;
         } else if (strData.contains("pcms_close")) {
             // Closing a pcms editor goes through PcmsCloseTask, so its navigation runs in
             // onPostExecute on the main thread.
             new PcmsCloseTask().execute();
             return;
         } else {
             // Unknown codes are ignored.
             return;
         }

        // Shared launch for branches that only built an intent. The bookmark list is cleared after
        // the start call.
        startActivity(intent);
        BookmarkStore.bookmarks.clear();

     }

    @JavascriptInterface
    public void getClickData2(String url){
        Log.i("ClickWebView",url);
        if(!url.startsWith("http://") && !url.startsWith("https://"))
        {
            url = "https://" + url;
        }
        Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(marketLaunch);

    }


}

    /**
     * Hides the soft keyboard for the search panel, then the panel itself. The home, search and
     * delete-all buttons use it.
     */
    public final void hideSearchLayout()
    {
        PageRenderer.hideKeyboard(searchLayout);
        searchLayout.setVisibility(View.GONE);
    }

    /**
     * Builds a menu page URL and loads it. nToggle picks the page: 1 to 5, 7 and 8 add a
     * page_content value to the main URL; 6 and 10 replace it with the event list or the older
     * main page; 12 and 13 use the kids menu URL; 17 loads a deep link and returns at once. Other
     * values keep the main URL without page_content. Every path except 17 then gets the shared
     * query and is loaded through webView.post.
     */
    public final void loadMenuPage(int nToggle)
    {
        isMainPage=true;

        bottomNavigation.setVisibility(View.VISIBLE);

        AppUtils.getServerUrl(MainHomeActivity.this);
        SharedPreferences shared = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        AppUtils.getServerUrl(MainHomeActivity.this);
        // The login state used for this page is saved as "pref_key_login_status_mainpage".
        // onResume compares it with "loginstatus" to decide whether the page is stale.
        boolean isLoggedIn = shared.getBoolean("loginstatus", false);
        String strUrl = "https://app100.photoapp.example//service/menu/main/main_s52.asp?login_id=";
        String kidsUrl = "https://app100.photoapp.example//service/menu/dravelin.asp?login_id=";
        if(isLoggedIn == true) {
            strUrl = strUrl + shared.getString("autologin_userid", "");
            kidsUrl = kidsUrl + shared.getString("autologin_userid", "");
            SharedPreferences.Editor isloginmainstatus = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
            isloginmainstatus.putBoolean("pref_key_login_status_mainpage", true);
            isloginmainstatus.commit();
        } else {
            SharedPreferences.Editor isloginmainstatus = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
            isloginmainstatus.putBoolean("pref_key_login_status_mainpage", false);
            isloginmainstatus.commit();
        }

        if(nToggle == 1) {
            strUrl = new StringBuilder().append(strUrl).append("&page_content=book_main").toString();
        }else if(nToggle == 2){
            strUrl = new StringBuilder().append(strUrl).append("&page_content=photo_main").toString();
        }else if(nToggle == 3){
            strUrl = new StringBuilder().append(strUrl).append("&page_content=calendar_main").toString();
        }else if(nToggle == 4){
            strUrl = new StringBuilder().append(strUrl).append("&page_content=phone_case_main").toString();
        }else if(nToggle == 10){
            AppUtils.getServerUrl(MainHomeActivity.this);
            // Pages 10 and 6 drop the login id. Their base URL ends in "?", so the shared query,
            // which starts with "&", follows directly.
            strUrl = "https://app100.photoapp.example//service/menu/main.asp?";
        }else if(nToggle == 5) {
            strUrl = new StringBuilder().append(strUrl).append("&page_content=cydavo_main").toString();
        }else if(nToggle == 6) {
            AppUtils.getServerUrl(MainHomeActivity.this);
            strUrl = "https://app100.photoapp.example//service/event/list.s2.asp?";

        }else if(nToggle == 7) {
            strUrl = new StringBuilder().append(strUrl).append("&page_content=metalframe_main").toString();
        }else if(nToggle == 8) {
            strUrl = new StringBuilder().append(strUrl).append("&page_content=photoframe_main").toString();
        } else if(nToggle == 12 || nToggle == 13)
        {
            strUrl = kidsUrl;
        } else if(nToggle == 17){
            AppUtils.getServerUrl(MainHomeActivity.this);
            // Builds the deep-link URL from "frkey_go_activity", then empties both go_activity
            // keys so the link is followed only once. The link loads without the shared query.
            String deepLinkUrl = "https://app100.photoapp.example//include/class/deep.link.asp?go_activity=menu"
                    + "&frkey=" + shared.getString("frkey_go_activity", "");
            SharedPreferences.Editor go_activity_edit = shared.edit();
            go_activity_edit.putString("go_activity","");
            go_activity_edit.putString("frkey_go_activity","");
            go_activity_edit.commit();
            webView.scrollTo(0,0);
            webView.loadUrl(deepLinkUrl);
            return;

        }
        strUrl += "&version=" + StoragePaths.appVersion;
        strUrl += "&sns_site=" + shared.getString("user_sns_site", "");
        strUrl += "&sns_id=" + shared.getString("user_sns_id", "");
        strUrl += "&sns_key=" + shared.getString("user_sns_key", "");
        // The notification flag is read from the system on every load, so returning from the
        // settings screen (request 33) sends a fresh value.
        Boolean alarmFlag = Boolean.valueOf(androidx.core.app.NotificationManagerCompat.from(this).areNotificationsEnabled());

        strUrl += ((alarmFlag) ? "&app_alarm_flag=1":"&app_alarm_flag=0");

        // A pending go_activity from a deep link is passed to the page as well, until page 17
        // consumes and clears it.
        if (!shared.getString("go_activity", "").isEmpty())
        {
            strUrl += "&go_activity=" + shared.getString("go_activity", "");
        }
        strUrl += "&frkey=" + shared.getString("friend_invitation", "");
        // A pending post_data is appended once and then cleared. The exception is right after a
        // forced re-login: loginRequested is reset and post_data stays stored for a later load.
        // Example: nToggle 2 for logged-in "u1" with notifications on gives
        // ...main_s52.asp?login_id=u1&page_content=photo_main&version=…&sns_site=&sns_id=&sns_key=&app_alarm_flag=1&frkey=.
        if (loginRequested)
        {
            loginRequested = false;
        }
        else if (!shared.getString("post_data", "").isEmpty())
        {
            strUrl += "&" + shared.getString("post_data", "");
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("post_data", "");
            editor.commit();
        }

        final String url = strUrl;
        // The page scrolls to the top at once, while the load itself is queued through
        // webView.post and runs after the current UI work.
        webView.scrollTo(0,0);
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });

    }

    /**
     * Static entry used by getClickData for "fenralix_app_logout". It only forwards to logout2.
     */
    public static void forceLogout(MainHomeActivity mainHomeActivity) {
        mainHomeActivity.logout2();
    }

    // 로그아웃 처리
    public final void logout2()
    {
        // Same clean-up as the logout menu in onClick, with two differences. The toast and drawer
        // changes are posted with runOnUiThread, because callers include the JavaScript bridge
        // thread, and the main page is not reloaded here.
        AppUtils.setLoginStatus(this, false);
        //휴대폰과 지갑정보 비우기
        SharedPreferences delphone = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        SharedPreferences.Editor delphoneedit = delphone.edit();
        delphoneedit.putString("autologin_userid", "");
        delphoneedit.putString("login_password", "");
        delphoneedit.putString("username", "");
        delphoneedit.putString("user_email", "");
        delphoneedit.putString("user_mobile", "");
        delphoneedit.commit();

        SharedPreferences pref        = MainHomeActivity.this.getSharedPreferences("fenralix_photo", MODE_PRIVATE);

        SharedPreferences.Editor edit = pref.edit();

        edit.putBoolean("autologin", false);
        edit.putString("saveID", "0");//자동로그인 체크 없이 로그아웃 하면 saveID도 0으로 해서 로그인페이지에서도 saveID 체크 안되게 함.
        edit.putString("guest", "0");

        if (pref.getString("user_sns_site", "").equals("naver"))
        {
            //네이버 로그아웃
            new AsyncTask()
            {
                @Override
                protected Object doInBackground(Object[] params)
                {
                    OAuthLogin.getInstance().logout(MainHomeActivity.this);
                    return null;
                }
            }.execute();
        }
        else if (pref.getString("user_sns_site", "").equals("google"))
        {
            //구글 로그아웃
            GoogleSignInOptions options = GoogleSignInOptions.DEFAULT_SIGN_IN;
            new HashSet<>();
            new HashMap<>();
            Objects.requireNonNull(options, "null reference");
            Set set = new HashSet<>(options.scopes);
            boolean serverAuthCodeRequested = options.serverAuthCodeRequested;
            boolean forceCodeForRefreshToken = options.forceCodeForRefreshToken;
            String previousClientId = options.serverClientId;
            Account account = options.account;
            String hostedDomain = options.hostedDomain;
            Map extensions = GoogleSignInOptions.extensionMap(options.extensions);
            String logSessionId = options.logSessionId;
            p8.Preconditions.checkNotEmpty("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
            p8.Preconditions.checkArgument(previousClientId == null
                    || previousClientId.equals("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"),
                    "two different server client ids provided");
            Scope scope = new Scope("https://www.googleapis.com/auth/drive.appdata");
            Scope[] scopes = new Scope[0];
            set.add(scope);
            set.addAll(Arrays.asList(scopes));
            set.add(GoogleSignInOptions.SCOPE_PROFILE);
            if (set.contains(GoogleSignInOptions.SCOPE_GAMES_LITE)) {
                Scope scopeToRemove = GoogleSignInOptions.SCOPE_OPENID;
                if (set.contains(scopeToRemove)) {
                    set.remove(scopeToRemove);
                }
            }
            if (account == null || !set.isEmpty()) {
                set.add(GoogleSignInOptions.SCOPE_EMAIL);
            }
            GoogleSignInOptions signInOptions = new GoogleSignInOptions(3, new ArrayList<>(set), account, true,
                    serverAuthCodeRequested, forceCodeForRefreshToken,
                    "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", hostedDomain, extensions, logSessionId);
            new GoogleSignInClient(this, signInOptions).signOut().addTaskCompleteListener(this, new z9.TaskCompleteListener<Void>() {
                @Override
                public void onComplete(z9.PlayServicesTask<Void> task) {
                    Log.d(logTag, "Google:Sign Out Success");
                }
            });
        }
        else if (pref.getString("user_sns_site", "").equals("facebook"))
        {
            m6.LoginManager.getInstance().logOut();
            Log.d(logTag, "Facebook:Sign Out Success");
        }
        else if (pref.getString("user_sns_site", "").equals("kakao"))
        {
            oc.UserApiClient.getInstance().logout(new KakaoSignOutLogFirst(this));
        }

        edit.putString("user_sns_site", "");
        edit.putString("user_sns_id", "");
        edit.putString("user_sns_name", "");
        edit.putString("user_sns_key", "");
        edit.putString("user_sns_birth", "");
        edit.putString("user_sns_gender", "");
        edit.putString("pref_info_delivery_name", "");
        edit.putString("pref_info_delivery_address", "");
        edit.putString("pref_info_delivery_addressdetail", "");
        edit.putString("pref_info_delivery_phone1", "");
        edit.putString("pref_info_delivery_phone2", "");
        edit.putString("pref_info_delivery_phone3", "");
        edit.putString("pref_info_delivery_email", "");
        edit.putString("pref_info_delivery_post1", "");
        edit.putString("pref_info_delivery_post2", "");
        edit.commit();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.makeToast(MainHomeActivity.this, "로그아웃 되었습니다.", 4000).show();
                drawerLayout.closeDrawer(menuLayout);
                loginBeforeLayout.setVisibility(View.VISIBLE);
                loginAfterLayout.setVisibility(View.GONE);
                TextView txtLoginAlert= MainHomeActivity.this.findViewById(R.id.txtLoginAlert);
                txtLoginAlert.setText("로그인하고 다양한 서비스를 이용해보세요.");
            }
        });
        // 로그아웃하면 장바구니 비우기
        CartStore cartStore = new CartStore(this);
        cartStore.open();
        cartStore.clearCart();
        cartStore.dbHelper.close();
    }

    public final void performSearch()
    {
        // Shows search results in the WebView and marks the page as not a main page. An empty box
        // loads the page named by "ads_url" instead of searching.
        isMainPage=false;


        String searchText= searchEdit.getText().toString();

        if(searchText.isEmpty()){
            final String adsUrl = "https://app100.photoapp.example/";

            String url = adsUrl + prefs.getString("ads_url", "");

            webView.loadUrl(url);
        } else{
            String url= StoragePaths.searchUrl;
            String encodedText;
            try
            {
                // Every Java platform must support UTF-8, so the exception branch only satisfies
                // the checked-exception rule. Example: "photo book" encodes to "photo+book" before
                // being appended to searchUrl.
                encodedText= URLEncoder.encode(searchText,"UTF-8");
            } catch(UnsupportedEncodingException ex)
            {
                throw new RuntimeException(ex);
            }
            url +=encodedText;

            webView.loadUrl(url);
            // 검색기록 저장 (같은 검색어는 지우고 다시 추가)
            try
            {
                // A database error is only printed. The results page is already loading, so the
                // search itself is unaffected.
                dbHelper.db.delete("SEARCH_HISTORY", "key_word=?", new String[] { searchText });
                ContentValues values = new ContentValues();
                values.put("key_word", searchText);
                dbHelper.db.insert("SEARCH_HISTORY", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds the login part of a query string from preferences. Example: user id "u1", site "s",
     * key "k" and SNS id "i" give login_id=u1&sns_site=s&sns_key=k&sns_id=i; missing values become
     * empty strings.
     */
    public final String getLoginQuery()
    {
        SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        String userId = pref.getString("autologin_userid", "");
        String snsSite = pref.getString("user_sns_site", "");
        String snsKey = pref.getString("user_sns_key", "");
        String snsId = pref.getString("user_sns_id", "");
        return "login_id=" + userId + "&sns_site=" + snsSite + "&sns_key=" + snsKey + "&sns_id=" + snsId;
    }

    /**
     * Opens the login screen with no result code and no transition animation.
     */
    public final void openLogin()
    {
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(0, 0);
    }

/**
 * Behaves in one of two ways, depending on the current URL. On a pcms editing page, the first
 * press asks whether to cancel the edit, and a second press within one second skips the dialog and
 * rewinds at once. Elsewhere, the first press shows an exit toast, and a second press within two
 * seconds clears the login status and closes the activity.
 */
@Override
public void onBackPressed()
{
    String url = webView.getUrl();
    // pcms 편집 중 뒤로가기 처리
    if (url != null && url.contains("pcms"))
    {
        if (!backDialogShown) {
            backDialogShown = true;
            // flagHandler clears backDialogShown after 1000 ms; until then, further presses take
            // the else branch below.
            flagHandler.sendEmptyMessageDelayed(0, 1000);
            String message = fromCart ? "편집을 취소하고\n장바구니로 이동하시겠습니까?" : "편집을 취소하고\n메인페이지로 이동하시겠습니까?";
            LabeledConfirmDialog dlg = new LabeledConfirmDialog(this, message, "예", "아니오");

            dlg.show();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    LabeledConfirmDialog dlg = (LabeledConfirmDialog) dialog;
                    if (dlg.confirmed) {

                        // Without fromCart, the WebView rewinds to history index 1. Example: at
                        // index 4 it goes back 3 entries; at index 1 or 0 nothing happens. With
                        // fromCart, the cart opens and this activity finishes.
                        if (!fromCart) {
                            WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
                            int historyCount = mWebBackForwardList.getCurrentIndex();

                            if (historyCount > 1) {
                                webView.goBackOrForward(-(historyCount - 1));
                            }
                        } else {
                            Intent intent1 = new Intent(MainHomeActivity.this, CartActivity.class);
                            startActivity(intent1);
                            finish();
                            fromCart = false;
                            overridePendingTransition(0, 0);
                        }


                    }
                }
            });
        } else {
            WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
            int historyCount = mWebBackForwardList.getCurrentIndex();

            if (historyCount > 1) {
                webView.goBackOrForward(-(historyCount - 1));
            }

        }
    } else{
        // flagHandler clears backPressedOnce after 2000 ms, so only a second press inside that
        // window reaches the exit branch.
        if (!backPressedOnce) {
            ToastHelper.makeToast(MainHomeActivity.this, "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", 4000).show();
            backPressedOnce = true;
            flagHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            AppUtils.setLoginStatus(MainHomeActivity.this, false);
            super.onBackPressed();
        }
    }

}
    /**
     * An open drawer takes the back key: the drawer closes and the key is consumed instead of
     * reaching the default handling, so the exit and edit logic in onBackPressed does not run for
     * that press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(drawerLayout.isDrawerOpen(menuLayout))
            {
                // 우선 열린 메뉴를 닫는다
                drawerLayout.closeDrawer(menuLayout);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * A touch on any view that uses this listener closes an open drawer. Returning false lets the
     * view handle the touch as usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (drawerLayout.isDrawerOpen(menuLayout))
        {
            drawerLayout.closeDrawer(menuLayout);
        }

        return false;
    }

    /**
     * Tracks whether the page being loaded is a main menu page, and hands URL navigation to
     * PageRenderer.
     */
    public class FenralixWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Main pages are the main_s52 page, the category content pages under service/menu/main
            // (each recognised by its content file and mode), and the kids section page. On these,
            // isMainPage is true and the bottom navigation shows; on any other page it hides.
            if (url.contains("/service/menu/main/main_s52.asp?") ||
                (url.contains("service/menu/main") && url.contains("content.calendar.asp?mode=calendar_main&")) ||
                (url.contains("service/menu/main") && url.contains("content.photobook.asp?mode=photobook_main&")) ||
                (url.contains("service/menu/main") && url.contains("content.sticker.asp?mode=sticker_main&")) ||
                (url.contains("service/menu/main") && url.contains("content.gift.asp?mode=cydavo_main&")) ||
                (url.contains("service/menu/main") && url.contains("content.print.asp?mode=photo_main&"))||
                (url.contains("service/menu/main") && url.contains("content.frame.renewal.asp?mode=phone_case_main&"))||
                (url.contains("service/menu/main") && url.contains("content.cydavan.asp?mode=cydavan_main&"))||
                (url.contains("service/menu/main") && url.contains("content.placard.asp?mode=placard_main&"))||
                (url.contains("service/menu/main") && url.contains("content.accessory.asp?mode=accessory_main&"))||
                url.contains("service_s7/event/sub_kids_2023/section.asp?"))
            {
                isMainPage = true;
                bottomNavigation.setVisibility(View.VISIBLE);
            }
            else
            {
                isMainPage = false;
                bottomNavigation.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returns the answer from PageRenderer.handlePaymentUrl: true tells WebView the app
            // took over the URL, false lets WebView load it itself.
            return PageRenderer.handlePaymentUrl(url, getApplication() ,view);
        }

    }

    // 장바구니 담기 (수동 상품)
    public class CartAddTask extends AsyncTask<Void, Void, Void> {
    	public final MainHomeActivity activity = MainHomeActivity.this;

        public String cartItemInfo = "";
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void ... params)
        {
            // idx, the current time in milliseconds, names the preview file and is also passed to
            // the cart entry, so the two share the same value.
            long idx = System.currentTimeMillis();

            // The code is split on '^', and more than 7 fields are needed. Field 4's seventh comma
            // item is the paper code, field 3 is the price lookup key, and field 5's second comma
            // item, with spaces removed, is the option UID.
            String[] cartItem = cartItemInfo.split("\\^");

            if (cartItem.length > 7)
            {
                int paperCode = Integer.parseInt(cartItem[4].split(",")[6]);

                // URL의 마지막 item 이 이미지 경로임
                int photoIdx = cartItem.length-1;
                String url = cartItem[photoIdx];

                AppUtils.downloadFile(url, String.format("%s%s.png", StoragePaths.accessoryPreviewPath, String.valueOf(idx)));

                String[] option  = cartItem[5].split(",");
                String optionUID = "";
                if (option.length > 1)
                {
                    optionUID = option[1].replaceAll(" ", "");
                }

                try
                {
                    CartStore dbHelper = new CartStore(MainHomeActivity.this);
                    dbHelper.open();
                    JSONObject price = PageRenderer.findAccessoryPrice(MainHomeActivity.this, cartItem[3]);
                    // The option's position in the '^'-separated "option_uid" list selects the
                    // same position in "discount_price"; if no UID matches, position 0 is used.
                    // Example: option_uid "A^B^C", UID "B" and discount_price "1000^1200^1500"
                    // give index 1 and a price of 1200.
                    int optionIndex = 0;
                    String prices[] = price.getString("option_uid").split("\\^");
                    for (int i=0; i<prices.length; i++)
                    {
                        if (optionUID.equals(prices[i]))
                        {
                            optionIndex = i;
                            break;
                        }
                    }

                    // Only a non-empty discount_price adds the item. Without one, added stays
                    // false and onPostExecute shows nothing.
                    if (price.has("discount_price"))
                    {
                        String val = price.getString("discount_price");
                        if (val != null && !val.isEmpty())
                        {
                            String[] allPrices = val.split("\\^");
                            dbHelper.addPhotobookToCart(idx, Integer.parseInt(allPrices[optionIndex]), paperCode, cartItemInfo);
                            added = true;
                        }
                    }

                    dbHelper.dbHelper.close();
                    return null;
                }catch(JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The question dialog appears only after a successful add and while the activity is
            // not finishing. Choosing to open the cart starts CartActivity.
            if (!added)
            {
                return;
            }
            String message = "장바구니에 담겼습니다.\n장바구니로 이동할까요?";
            CartConfirmDialog dialog = new CartConfirmDialog(MainHomeActivity.this, message);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    CartConfirmDialog dlg = (CartConfirmDialog)dialog;
                    if (dlg.OpenCart)
                    {
                        Intent intent = new Intent(MainHomeActivity.this, CartActivity.class);
                        startActivity(intent);
                    }
                }
            });
            if (!isFinishing())
            {
                dialog.show();
            }
        }
        
        public CartAddTask(String item)
        {
            cartItemInfo = item;
        }

        /**
         * Written on the worker thread and read in onPostExecute. AsyncTask makes writes done in
         * doInBackground visible to onPostExecute.
         */
        private boolean added = false;
    }

    // 카드슬리브 전용
    public class CardSleeveSaveTask extends AsyncTask<Void, Void, Void> {
    	public final MainHomeActivity activity = MainHomeActivity.this;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void ... params)
        {
            long idx = System.currentTimeMillis();
            // loadProducts is called with true and then with false, and the list from the second
            // call is used. Nothing is added when that list is empty.
            ProductConfigLoader.loadProducts(MainHomeActivity.this, true);
            ArrayList<BookData> products = ProductConfigLoader.loadProducts(MainHomeActivity.this, false);

            if (products.size() > 0)
            {
                AppUtils.getServerUrl(MainHomeActivity.this);
                // The preview, named by idx, comes from the first product's first cover item, and
                // that first product is what goes into the cart.
                AppUtils.downloadFile("https://app100.photoapp.example//download/cardsleeve_s1/preview/"+products.get(0).coverItems.get(0).attrImage, String.format("%s%s.png", StoragePaths.cardSleevePreviewPath, String.valueOf(idx)));
                CartStore dbHelper = new CartStore(MainHomeActivity.this);
                dbHelper.open();
                dbHelper.addCardSleeveToCart(idx, products.get(0));
                dbHelper.dbHelper.close();
                added = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (!added)
            {
                return;
            }
            // The same question dialog as CartAddTask follows a successful add; choosing to open
            // the cart starts CartActivity.
            String message = "장바구니에 담겼습니다.\n장바구니로 이동할까요?";
            CartConfirmDialog dialog = new CartConfirmDialog(MainHomeActivity.this, message);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    CartConfirmDialog dlg = (CartConfirmDialog)dialog;
                    if (dlg.OpenCart)
                    {
                        Intent intent = new Intent(MainHomeActivity.this, CartActivity.class);
                        startActivity(intent);
                    }
                }
            });

            dialog.show();
        }

        private boolean added = false;
    }

    // HTML5 편집 상품 장바구니 담기
    public class CartSaveTask extends AsyncTask<Void, Void, Void> {

        public String cartItemInfo = "";
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void ... params)
        {
            long idx = System.currentTimeMillis();

            // More than 8 '^' fields are required. Field 8 is the preview URL, field 9 the price,
            // field 4's seventh comma item the paper code, and field 1 is passed to the cart as
            // well. The preview is named after photoBookIdx when it is non-zero, otherwise after
            // the current time.
            String[] cartItem = cartItemInfo.split("\\^");

            if (cartItem.length > 8)
            {
                int paperCode = Integer.parseInt(cartItem[4].split(",")[6]);

                String url = cartItem[8];
                AppUtils.downloadFile(url, (photoBookIdx == 0) ? String.format("%s%s.png", StoragePaths.html5PreviewPath, String.valueOf(idx)) : String.format("%s%s.png", StoragePaths.html5PreviewPath, photoBookIdx));

                String[] option  = cartItem[5].split(",");
                if (option.length > 1)
                {
                    option[1].replaceAll(" ", "");
                }

                try
                {
                    CartStore dbHelper = new CartStore(MainHomeActivity.this);
                    dbHelper.open();
                    dbHelper.addHtml5ItemToCart(idx, Integer.parseInt(cartItem[9]), paperCode, cartItemInfo,cartItem[1]);
                    dbHelper.dbHelper.close();
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The cart opens once the task ends, whether or not the item was saved.
            Intent intent = new Intent(MainHomeActivity.this, CartActivity.class);
            startActivity(intent);
        }

        public CartSaveTask(String item)
        {
            cartItemInfo = item;
        }
    }

    /**
     * Does no background work. onPostExecute takes the same exit as a confirmed edit cancel in
     * onBackPressed: to the cart when fromCart is set, otherwise back to WebView history index 1.
     */
    public class PcmsCloseTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            webView.getUrl();

            if (fromCart)
            {
                Intent intent1 = new Intent(MainHomeActivity.this, CartActivity.class);
                startActivity(intent1);
                finish();
                fromCart = false;
                overridePendingTransition(0, 0);
            }
            else
            {
                WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
                int historyCount = mWebBackForwardList.getCurrentIndex();

                if (historyCount > 1)
                {
                    webView.goBackOrForward(-(historyCount - 1));
                }
            }
        }
    }
    /** A product launch's version check, as the product dismiss listeners (AluminumDismissListener...) read it. */
    public class ProductLauncher {
        public final MainHomeActivity activity = MainHomeActivity.this;
        /**
         * Plain holder. The launch code fills only the fields it needs: version for aluminum and
         * diagonal; configVersion, layoutVersion and productCode for mask. The other fields stay
         * at 0 or null.
         */
        public class VersionCheck {
            public final ProductLauncher parent = ProductLauncher.this;
            public int version, configVersion, layoutVersion;
            public String productCode, frameType, productKey;
        }
        /**
         * Empty subclasses give each product its own holder type; they add no fields or behaviour.
         */
        public class AluminumVersionCheckTask extends VersionCheck {}
        public class DiagonalVersionCheckTask extends VersionCheck {}
        public class MaskVersionCheckTask extends VersionCheck {}
        public class MetalFrameCheckTask extends VersionCheck {}
        public class PhotoFrameCheckTask extends VersionCheck {}
        public class QuaneZoCheckTask extends VersionCheck {}
        public class VelroViaCheckTask extends VersionCheck {}
    }
}
