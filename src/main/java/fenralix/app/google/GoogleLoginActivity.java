/*
 * onCreate builds sign-in options from the defaults plus the profile scope and launches the
 * sign-in intent straight away. onActivityResult reads the returned account and hands it to
 * saveAccount, which stores it and returns RESULT_OK. Each branch of onActivityResult ends in
 * finish(), so the activity closes after one result arrives.
 */
package fenralix.app.google;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.widget.PrefsAndText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import app.render.AppUtils;

import fenralix.app.R;

import z9.PlayServicesTask;

/**
 * Runs one Google sign-in flow and saves the resulting account into the "fenralix_photo"
 * preferences.
 */
public class GoogleLoginActivity extends Activity {

    /**
     * Ties the result in onActivityResult to the intent started in onCreate. A result with any
     * other request code just finishes the activity.
     */
    final int RC_SIGN_IN = 102;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_login);

        GoogleSignInOptions defaultOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;
        new HashSet<>();
        new HashMap<>();
        Objects.requireNonNull(defaultOptions, "null reference");
        // Copying into a new set lets scopes be added and removed below without touching
        // DEFAULT_SIGN_IN itself.
        HashSet<Scope> scopes = new HashSet<>(defaultOptions.scopes);
        boolean serverAuthCodeRequested = defaultOptions.serverAuthCodeRequested;
        boolean forceCodeForRefreshToken = defaultOptions.forceCodeForRefreshToken;
        boolean idTokenRequested = defaultOptions.idTokenRequested;
        String serverClientId = defaultOptions.serverClientId;
        Account account = defaultOptions.account;
        String hostedDomain = defaultOptions.hostedDomain;
        Map extensions = GoogleSignInOptions.extensionMap(defaultOptions.extensions);
        String logSessionId = defaultOptions.logSessionId;
        scopes.add(GoogleSignInOptions.SCOPE_PROFILE);
        if (scopes.contains(GoogleSignInOptions.SCOPE_GAMES_LITE)) {
            Scope redundantScope = GoogleSignInOptions.SCOPE_OPENID;
            if (scopes.contains(redundantScope)) {
                scopes.remove(redundantScope);
            }
        }
        // The profile scope was just added, so the set is never empty here. The email scope is
        // therefore added exactly when the defaults request an ID token.
        if (idTokenRequested && (account == null || !scopes.isEmpty())) {
            scopes.add(GoogleSignInOptions.SCOPE_EMAIL);
        }
        // Apart from the literal 3 and the new scope list, every argument is passed through
        // unchanged from the default options read above.
        GoogleSignInOptions options = new GoogleSignInOptions(3, new ArrayList<>(scopes), account, idTokenRequested,
                serverAuthCodeRequested, forceCodeForRefreshToken, serverClientId, hostedDomain, extensions, logSessionId);

        GoogleSignInClient googleSignInClient = new GoogleSignInClient(this, options);

        Intent signInIntent = googleSignInClient.getSignInIntent();

        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN)
        {
            // Any exception while reading the account finishes without setResult, so the caller
            // sees the default RESULT_CANCELED, the same code the null-account branch sets
            // explicitly.
            PlayServicesTask<GoogleSignInAccount> task = h8.SignInResults.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(m8.ApiException.class);
                if(account == null)
                {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                else
                    saveAccount(account);
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }


        }
        else
            finish();
    }

    /**
     * Writes the identity under the user_sns_* keys: the email as id, the ID token as key, and the
     * display name cleaned by stripSpecialChars. GoogleSignInActivity, by contrast, only turns
     * spaces into %20. No commit or apply is called on the editor here, so saving the edits relies
     * on PrefsAndText.putTwoAndCommit, which also receives empty gender and birth values.
     */
    public final void saveAccount(GoogleSignInAccount account)
    {
        SharedPreferences settings = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String accessToken = account.idToken;
        String accountName = account.email;
        String displayName = AppUtils.stripSpecialChars(account.displayName);

        editor.putString("user_sns_site", "google");
        editor.putString("user_sns_id", accountName);
        editor.putString("user_sns_name", displayName);
        editor.putString("user_sns_key", accessToken);
        PrefsAndText.putTwoAndCommit(editor, "user_sns_gender", "", "user_sns_birth", "");

        GoogleLoginActivity.this.setResult(RESULT_OK);
        finish();
    }
}
