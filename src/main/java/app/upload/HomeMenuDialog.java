/*
 * Presents a full-screen home menu whose buttons all route to one onClick handler on this dialog.
 * onCreate wires every button, then shows either the logged-in or the logged-out panel, and when
 * logged in shows the account name taken from preferences. onClick always dismisses first and then
 * acts through listener, which it casts to MainHomeActivity. Many entries just performClick on the
 * matching activity menu view, while others start LoginActivity or WebViewActivity, load the
 * activity's webView, or open the dialer.
 */
package app.upload;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import app.text.TextFormatter;
import app.network.StringUtils;
import app.render.AppUtils;
import app.render.StoragePaths;
import fenralix.app.LoginActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;

public class HomeMenuDialog extends Dialog implements View.OnClickListener {

	/**
	 * Declares no methods. onClick casts the listener to MainHomeActivity for every button except
	 * close, so any other implementation throws ClassCastException there.
	 */
	public interface HomeMenuListener {}

	/**
	 * Stays null unless a caller assigns it, and while it is null clicks only dismiss the menu.
	 */
	public HomeMenuListener listener;

	public View didLoginView;
	public View notYetLoginView;

	public HomeMenuDialog(Context context) {
		// The HomeMenuDialog style supplies the window theme, and onStart then stretches the
		// window to fill the screen.
		super(context, R.style.HomeMenuDialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dlg_home_menu, null);
		setContentView(rootView);

		// Every button uses this dialog as its listener, so a new button must be wired here and
		// given a matching case in onClick.
		rootView.findViewById(R.id.dlg_home_menu_ibtClose).setOnClickListener(this);

		TextView btAccountName = rootView.findViewById(R.id.dlg_home_menu_btAccountName);
		btAccountName.setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btAllProduct).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btApplicationDocument).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btByLarge).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btCart).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btCoupon).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btDelivery).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btEditProfile).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btEvent).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btLogin).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btLogout).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btRegister).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btServiceCenter).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btServiceCenter2).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btSet).setOnClickListener(this);
		rootView.findViewById(R.id.dlg_home_menu_btContact).setOnClickListener(this);

		rootView.findViewById(R.id.dlg_home_menu_bt_economic_coupon).setOnClickListener(this);

		didLoginView = rootView.findViewById(R.id.dlg_home_menu_vDidLogin);
		notYetLoginView = rootView.findViewById(R.id.dlg_home_menu_vNotYetLogin);

		// Exactly one of the two panels ends up visible. A nonempty guest name takes priority over
		// the user name, and both go through the same format_username string. A missing key yields
		// an empty name.
		if (AppUtils.isLoggedIn(getContext())) {
			didLoginView.setVisibility(View.VISIBLE);
			notYetLoginView.setVisibility(View.GONE);
			SharedPreferences settings = getContext().getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			String guestName = settings.getString("guestname", "");
			String userName = settings.getString("username", "");
			btAccountName.setText(guestName.isEmpty() ?
					String.format(getContext().getResources().getString(R.string.format_username), userName) :
					String.format(getContext().getResources().getString(R.string.format_username), guestName));
		} else {
			didLoginView.setVisibility(View.GONE);
			notYetLoginView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Setting the layout in onStart applies it each time the dialog is shown, after the window
		// exists, so the menu fills the screen in both directions.
		getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View view) {
		// Dismissal comes before the listener check, so every button, including close, closes the
		// menu even when no listener is set.
		dismiss();
		if (listener == null) return;

		MainHomeActivity mainActivity = null;
		switch (view.getId()) {
			case R.id.dlg_home_menu_ibtClose:
				break;
			// The account name serves both states: it opens the login flow when logged out and the
			// account management menu otherwise.
			case R.id.dlg_home_menu_btAccountName:
				mainActivity = (MainHomeActivity)listener;
				if (!AppUtils.isLoggedIn(mainActivity)) {
					mainActivity.openLogin();
				} else {
					mainActivity.accountManageMenu.performClick();
				}
				break;
			case R.id.dlg_home_menu_btLogout:
				((MainHomeActivity)listener).logoutMenu.performClick();
				break;
			case R.id.dlg_home_menu_btRegister:
				((MainHomeActivity)listener).signupMenu.performClick();
				break;
			case R.id.dlg_home_menu_btLogin:
				((MainHomeActivity)listener).commonLoginMenu.performClick();
				break;
			// LoginActivity gets Where = 6 when the user is logged in or the guest preference is
			// "1", and reqresult = true otherwise. It starts with no transition animation.
			case R.id.dlg_home_menu_btEditProfile:
				mainActivity = (MainHomeActivity) listener;
				Intent intent = new Intent(mainActivity, LoginActivity.class);

				SharedPreferences settings = mainActivity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				String guestlogin = settings.getString("guest", "0");
				if (AppUtils.isLoggedIn(mainActivity) || guestlogin.equals("1")) {
					intent.putExtra("Where", 6);
				} else {
					intent.putExtra("reqresult", true);
				}

				mainActivity.startActivity(intent);
				mainActivity.overridePendingTransition(0, 0);
				break;
			case R.id.dlg_home_menu_btSet:
				((MainHomeActivity)listener).snsMenu.performClick();
				break;

			// Loads the product page into the activity's existing webView instead of opening a new
			// screen.
			case R.id.dlg_home_menu_btAllProduct:
				mainActivity = (MainHomeActivity)listener;
				AppUtils.getServerUrl(mainActivity);
				mainActivity.webView.loadUrl("https://app.printservice.example/service/product.asp");
				break;
			case R.id.dlg_home_menu_btDelivery:
				((MainHomeActivity)listener).deliveryMenu.performClick();
				break;
			// Requires login and opens the login flow otherwise. When logged in, it appends the
			// activity's login query to the path and opens the result in WebViewActivity with a
			// title, ISROOT true and MAIN_TAB 1. The bulk-purchase entry below follows the same
			// steps with its own path and title.
			case R.id.dlg_home_menu_btApplicationDocument:
				mainActivity = (MainHomeActivity)listener;

				if (!AppUtils.isLoggedIn(mainActivity)) {
					mainActivity.openLogin();
				} else {
					AppUtils.getServerUrl(mainActivity);
					String urlAddress = "/service/tax/list.asp?" + mainActivity.getLoginQuery();
					String gotoUrl = "https://app.printservice.example" + urlAddress;
					intent = new Intent(mainActivity, WebViewActivity.class);
					intent.putExtra("TITLE", "서류발급신청");
					intent.putExtra("ISROOT", true);
					intent.putExtra("MAIN_TAB", 1);
					intent.putExtra("URL", gotoUrl);
					mainActivity.startActivity(intent);
				}
				break;
			case R.id.dlg_home_menu_btByLarge:
				mainActivity = (MainHomeActivity)listener;
				if (!AppUtils.isLoggedIn(mainActivity)) {
					mainActivity.openLogin();
				} else {
					AppUtils.getServerUrl(mainActivity);
					String urlAddress = "/service/bbs/manybuy/manybuy.asp?mode=many.buy.request&" + mainActivity.getLoginQuery();
					String gotoUrl = "https://app.printservice.example/" + urlAddress;
					intent = new Intent(mainActivity, WebViewActivity.class);
					intent.putExtra("TITLE", "대량구매문의");
					intent.putExtra("ISROOT", true);
					intent.putExtra("MAIN_TAB", 1);
					intent.putExtra("URL", gotoUrl);
					mainActivity.startActivity(intent);
				}
				break;
			case R.id.dlg_home_menu_btServiceCenter: case R.id.dlg_home_menu_btServiceCenter2:
				((MainHomeActivity)listener).questionMenu.performClick();
				break;

			case R.id.dlg_home_menu_btCart:
				((MainHomeActivity)listener).cartMenu.performClick();
				break;
			case R.id.dlg_home_menu_btEvent:
				((MainHomeActivity)listener).eventMenu.performClick();
				break;

			// ACTION_DIAL only opens the dialer with the number filled in and does not place the
			// call. If starting it throws, for example because no app handles the intent, a
			// message with the number is shown instead.
			case R.id.dlg_home_menu_btContact:  //전화버튼
				mainActivity = (MainHomeActivity)listener;
				try {
					Uri uri = Uri.parse("tel:15990000");
					Intent intentCall = new Intent(Intent.ACTION_DIAL, uri);
					intentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mainActivity.startActivity(intentCall);
				} catch (Exception e) {
					mainActivity.showMessage("포토몰 고객센터 (1599-0000)로 연락해 주시기 바랍니다.");
				}
				break;

			// First clicks the activity's coupon view, then shares the login check and page load
			// of the economic coupon entry.
			case R.id.dlg_home_menu_btCoupon:
				((MainHomeActivity)listener).findViewById(R.id.p13_Coupon).performClick();
				// no break: continues into the coupon page handling below
			case R.id.dlg_home_menu_bt_economic_coupon:
				mainActivity = (MainHomeActivity) listener;

				SharedPreferences prefs = mainActivity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				// This gate reads the loginstatus flag and the guest string directly. When neither
				// marks the user as signed in, LoginActivity opens and break skips the page load.
				boolean isLoggedIn          = prefs.getBoolean("loginstatus",  false);
				String  isGuest         = prefs.getString("guest", "0");

				if (!isLoggedIn  && !isGuest.equals("1") ) {
					intent = new Intent(mainActivity, LoginActivity.class);
					mainActivity.startActivity(intent);
					mainActivity.overridePendingTransition(0, 0);
					break;
				}

				// Read from the innermost call outward, the nested arguments are the base address,
				// StoragePaths.economicCouponPath and "?user_id=". Next come the autologin_userid,
				// user_sns_site, user_sns_id and user_sns_key preferences, each with its "&...="
				// separator. Finally "&ver=" is added, with StoragePaths.tempPath appended last.
				StringBuilder sb = new StringBuilder();
				AppUtils.getServerUrl(mainActivity);
				String gotoUrl = StringUtils.newBuilder(TextFormatter.appendPreference(prefs, "user_sns_key", "",
						StringUtils.newBuilder(TextFormatter.appendPreference(prefs, "user_sns_id", "",
						StringUtils.newBuilder(TextFormatter.appendPreference(prefs, "user_sns_site", "",
						StringUtils.newBuilder(TextFormatter.appendPreference(prefs, "autologin_userid", "",
						android.support.v4.media.TextAndTotals.newBuilder(CartAndText.append(sb.append("https://app.printservice.example/"),
						StoragePaths.economicCouponPath, "?user_id="))), "&sns_site=")), "&sns_id=")), "&sns_key=")), "&ver=")
						.append(StoragePaths.tempPath).toString();

				mainActivity.webView.loadUrl(gotoUrl);
				break;
		}
	}
}
