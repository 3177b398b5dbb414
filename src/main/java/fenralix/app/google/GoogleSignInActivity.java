/*
 * Signs the user in with Google, then either stores the identity for web login or fetches an OAuth
 * token for Drive. onCreate builds a GoogleSignInClient whose options request an ID token and the
 * Drive app-data, profile and email scopes, and takes the shared GoogleDriveManager. onStart
 * reuses a saved account that already holds the app-data scope, or else starts the sign-in intent.
 * handleSignInAccount branches on the WEB_LOGIN extra: web login writes the user_sns_* preferences
 * and finishes, and otherwise fetchAccessToken gets a token in the background and starts
 * DrivePhotoLoader.
 */
package fenralix.app.google;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PrefsAndText;

import fenralix.app.FenralixBaseActivity;

import app.render.AppUtils;

import app.upload.LoadingDialog;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import i8.SignInStorage;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import p8.Preconditions;

import fenralix.app.R;

import z9.PlayServicesTask;

public class GoogleSignInActivity extends FenralixBaseActivity implements View.OnClickListener {

    /**
     * Request code for the sign-in intent started in onStart. onActivityResult acts only on this
     * code and passes every other result just to super.
     */
    public static final int RC_SIGN_IN = 9001;
    private static final int RC_ACC_PICK = 1000;
    /**
     * Request code for the consent intent taken from UserRecoverableAuthException in
     * fetchAccessToken.
     */
    public static final int RC_RECOVER = 1003;
    /**
     * Scope string handed to GoogleAuthUtil.getToken. It is the oauth2: prefix followed by
     * space-separated scopes for profile, email, read-only Drive photos and full Drive.
     */
    private static final String SCOPE = "oauth2:profile email https://www.googleapis.com/auth/drive.photos.readonly https://www.googleapis.com/auth/drive";
    private static final String TAG = "GoogleActivity";

    public GoogleSignInClient signInClient;
    public String accessToken;
    public String accountName;
    public GoogleDriveManager driveManager;
    /**
     * Read from the WEB_LOGIN extra. True means only record the identity; false means go on to the
     * Drive token fetch.
     */
    public boolean webLogin;

    public LoadingDialog signInResult = null;

    /**
     * Stops onStart from launching sign-in more than once. It starts true on recreation from saved
     * state and is reset to false before the recovery intent, so the next onStart signs in again.
     */
    private boolean signInStarted = false;

    /**
     * Starts DrivePhotoLoader for the given activity only when the network is available; offline,
     * it does nothing and shows no message. fetchAccessToken calls it from its background task
     * after storing the token.
     */
    public static void startTokenTask(GoogleSignInActivity accountPicker) {
        if(AppUtils.isNetworkAvailable(accountPicker.getApplicationContext())) {
            DrivePhotoLoader loadPhotoTask = new DrivePhotoLoader(accountPicker);
            loadPhotoTask.execute();
        }
    }

    @Override
    public void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);

        // An ApiException finishes the activity at once. A null account without an exception still
        // reaches handleSignInAccount, which shows a toast and finishes.
        if (req == RC_SIGN_IN) {
            PlayServicesTask<GoogleSignInAccount> task = h8.SignInResults.getSignedInAccountFromIntent(data);
            Log.d(TAG, "handleSignInResult:" + task.isSuccessful());
            try {
                GoogleSignInAccount acct = task.getResult(m8.ApiException.class);
                handleSignInAccount(acct);
            } catch (m8.ApiException e) {
                Log.w(TAG, "handleSignInResult:error", e);
                finish();
            }
        }
    }

    /**
     * With no account name, this falls back to launchAccountChooser. With a name, it saves the
     * name in this activity's own getPreferences file, not in fenralix_photo, then requests a
     * token if the device is online, or shows a toast if not.
     */
    public final void fetchAccessToken() {
        if(accountName != null) {
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("accountName", accountName);
            editor.commit();
            if(AppUtils.isNetworkAvailable(getApplicationContext()))
            {

                // The token request runs in doInBackground, so accessToken and
                // driveManager.accessToken are both written from the background thread.
                AsyncTask task = new AsyncTask() {
                    @Override
                    public Object doInBackground(Object[] params) {
                        try {
                            Log.d(TAG, "Requesting token for account: " + accountName);
                            accessToken = e8.GoogleAuthUtil.getToken(getApplicationContext(), accountName, SCOPE);
                            Log.d(TAG, "Received Token");
                            // The token is copied into the shared manager before startTokenTask,
                            // so it is already set when the loader is launched.
                            driveManager.accessToken = accessToken;

                            startTokenTask(GoogleSignInActivity.this);
                        } catch (IOException e) {
                            // Network failures are only logged. The activity stays open without a
                            // token, and nothing is retried.
                            Log.e(TAG, e.getMessage());
                        }
                        catch (UserRecoverableAuthException urae)
                        {
                            // The recovery intent is copied when present and started with
                            // RC_RECOVER so the user can grant consent; onStart signs in again
                            // when it returns.
                            signInStarted = false;
                            Intent recover = null;
                            Intent intent = urae.intent;
                            if (intent != null)
                                recover = new Intent(intent);
                            GoogleSignInActivity.this.startActivityForResult(recover, RC_RECOVER);
                        }
                        catch (e8.GoogleAuthException gae)
                        {
                            Log.e(TAG, gae.getMessage());
                        }
                        return null;
                    }
                };
                task.execute();
            }
            else
                Toast.makeText(this, "Device not online", Toast.LENGTH_LONG).show();
        }
        else {
            launchAccountChooser();
        }
    }


    /**
     * If selphotofromgoogle in fenralix_photo is unset, this opens the Play services account
     * chooser, limited to Google accounts, with its result under RC_ACC_PICK. If the flag is set,
     * the saved account_google name is used instead. Its default is the empty string, which is
     * non-null, so fetchAccessToken does not loop back here.
     */
    public final void launchAccountChooser() {
        String[] accountTypes = new String[]{"com.google"};
        SharedPreferences settings = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);

        if(!settings.getBoolean("selphotofromgoogle", false))
        {
            Intent intent = new Intent();
            intent.setAction("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
            intent.setPackage("com.google.android.gms");
            intent.putExtra("allowableAccounts", (Serializable) null);
            intent.putExtra("allowableAccountTypes", accountTypes);
            intent.putExtra("addAccountOptions", (Bundle) null);
            intent.putExtra("selectedAccount", (Parcelable) null);
            // Shows the chooser even when only one Google account is on the device.
            intent.putExtra("alwaysPromptForAccount", true);
            intent.putExtra("descriptionTextOverride", (String) null);
            intent.putExtra("authTokenType", (String) null);
            intent.putExtra("addAccountRequiredFeatures", (String[]) null);
            intent.putExtra("setGmsCoreAccount", false);
            intent.putExtra("overrideTheme", 0);
            intent.putExtra("overrideCustomTheme", 0);
            intent.putExtra("hostedDomainFilter", (String) null);
            Log.d(TAG, "Starting activity for Choosing Account");
            startActivityForResult(intent, RC_ACC_PICK);
        }
        else
        {
            accountName = settings.getString("account_google", "");
            fetchAccessToken();
        }
    }

    /**
     * Takes an account from the saved session or from the sign-in result. A null account shows a
     * toast and finishes with no result set. With webLogin false, the email becomes accountName
     * and fetchAccessToken continues without finishing. With webLogin true, the identity is
     * written under the same user_sns_* keys as in GoogleLoginActivity, and the activity finishes
     * with RESULT_OK.
     */
    public final void handleSignInAccount(GoogleSignInAccount acct)
    {
        if(acct != null) {
            String accessToken = acct.idToken;
            // For example, a display name of "New User" is stored as "New%20User".
            String displayName = acct.displayName.replaceAll(" ", "%20");
            accountName = acct.email;

            if(!webLogin)
            {
                fetchAccessToken();
                return;
            }
            else
            {
                SharedPreferences settings = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("user_sns_site", "google");
                editor.putString("user_sns_id", accountName);
                editor.putString("user_sns_name", displayName);
                editor.putString("user_sns_key", accessToken);
                PrefsAndText.putTwoAndCommit(editor, "user_sns_gender", "", "user_sns_birth", "");

                setResult(Activity.RESULT_OK);
            }
        }
        else
        {
            Toast.makeText(this, "구글 로그인에 실패하였습니다.", Toast.LENGTH_LONG).show();
        }

        finish();
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_login);

        // WEB_LOGIN defaults to false, so callers that omit it get the Drive token path.
        webLogin = getIntent().getBooleanExtra("WEB_LOGIN", false);
        // Any recreation from saved state counts as sign-in already under way, so onStart does not
        // launch a second sign-in intent.
        signInStarted = savedInstanceState != null;

        // Sign-in options: default sign-in plus an ID token for the server client and the Drive app-data scope
        GoogleSignInOptions defaultOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;
        new HashSet<>();
        new HashMap<>();
        Objects.requireNonNull(defaultOptions, "null reference");
        Set<Scope> scopes = new HashSet<>(defaultOptions.scopes);
        boolean serverAuthCodeRequested = defaultOptions.serverAuthCodeRequested;
        boolean forceCodeForRefreshToken = defaultOptions.forceCodeForRefreshToken;
        String serverClientId = defaultOptions.serverClientId;
        Account account = defaultOptions.account;
        String hostedDomain = defaultOptions.hostedDomain;
        Map extensions = GoogleSignInOptions.extensionMap(defaultOptions.extensions);
        String logSessionId = defaultOptions.logSessionId;
        // These checks reject an empty server client id and default options that already name a
        // different one. The same id is passed into the options below.
        Preconditions.checkNotEmpty("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
        Preconditions.checkArgument(serverClientId == null || serverClientId.equals("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"),
                "two different server client ids provided");
        Scope driveScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
        Scope[] extraScopes = new Scope[0];
        scopes.add(driveScope);
        scopes.addAll(Arrays.asList(extraScopes));
        scopes.add(GoogleSignInOptions.SCOPE_PROFILE);
        if (scopes.contains(GoogleSignInOptions.SCOPE_GAMES_LITE)) {
            Scope redundantScope = GoogleSignInOptions.SCOPE_OPENID;
            if (scopes.contains(redundantScope)) {
                scopes.remove(redundantScope);
            }
        }
        // The set already holds the app-data and profile scopes, so it is never empty here and the
        // email scope is always added.
        if (account == null || !scopes.isEmpty()) {
            scopes.add(GoogleSignInOptions.SCOPE_EMAIL);
        }
        // The true argument requests an ID token, which handleSignInAccount stores as user_sns_key
        // in web-login mode.
        GoogleSignInOptions gso = new GoogleSignInOptions(3, new ArrayList<>(scopes), account, true,
                serverAuthCodeRequested, forceCodeForRefreshToken,
                "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", hostedDomain, extensions, logSessionId);


        // Build a GoogleSignInClient with the options specified by gso.
        signInClient = new GoogleSignInClient(this, gso);

        // Created lazily and kept in the static field, so every instance of this activity shares
        // one manager and its token.
        if(GoogleDriveManager.instance == null)
            GoogleDriveManager.instance = new GoogleDriveManager();

        driveManager = GoogleDriveManager.instance;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Returning early keeps later onStart calls, such as the one after the sign-in screen
        // closes, from launching sign-in again.
        if (signInStarted)
            return;
        signInStarted = true;

        // Check for an existing Google Sign In account; it is non-null if the user is already signed in.
        SignInStorage storage = SignInStorage.getInstance(this);
        GoogleSignInAccount account;
        synchronized (storage) {
            account = storage.savedAccount;
        }


        if(account != null)
        {
            Scope driveScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
            Scope[] scopes = new Scope[] {driveScope};

            Set<Scope> requiredFutureScopes = new HashSet<Scope>();
            Collections.addAll(requiredFutureScopes, scopes);

            // A saved account is reused only if its granted scopes include the Drive app-data
            // scope. An account holding only profile and email, for example, falls through to a
            // fresh sign-in intent.
            if (new HashSet<Scope>(account.grantedScopes).containsAll(requiredFutureScopes))
            {
                handleSignInAccount(account);
                return;
            }
        }

        Intent signInIntent = signInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
