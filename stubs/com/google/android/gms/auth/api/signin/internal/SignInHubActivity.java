// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import signin.SignInAccount;

/**
 * Play services' sign-in screen: signs in the settings' account with the scopes asked for, keeps it as the last
 * signed-in account and answers it (its e-mail, name, token and scopes as extras); cancelled when none is set.
 */
public class SignInHubActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SignInAccount signedIn = SignInAccount.current();
        if (signedIn == null) {
            setResult(RESULT_CANCELED);
        } else {
            String[] scopes = getIntent().getStringArrayExtra("scopes");
            GoogleSignInAccount account = new GoogleSignInAccount();
            account.idToken = signedIn.token("google");
            account.email = signedIn.email;
            account.displayName = signedIn.name;
            if (scopes != null) for (String scope : scopes) account.grantedScopes.add(new Scope(scope));
            i8.SignInStorage storage = i8.SignInStorage.getInstance(this);
            synchronized (storage) {
                storage.savedAccount = account;
            }
            setResult(RESULT_OK, new Intent().putExtra("idToken", account.idToken).putExtra("email", account.email)
                    .putExtra("displayName", account.displayName).putExtra("scopes", scopes));
        }
        // Finishing inside onCreate means no account picker or consent screen is ever shown.
        finish();
    }
}
