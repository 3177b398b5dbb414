// Stand-in for the Facebook login SDK (a sign-in service, not rebuilt): it signs in the account that the settings sns.id, sns.name and sns.email name (signin.SignInAccount), and answers cancelled when none is set.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import signin.SignInAccount;

/** Facebook's login screen: answers the settings' account (its user id and access token), else cancelled. */
public class FacebookActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No login UI appears: the activity sets its result and finishes within onCreate.
        SignInAccount account = SignInAccount.current();
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("access_token", account.token("facebook")).putExtra("user_id", account.id));
        }
        finish();
    }
}
