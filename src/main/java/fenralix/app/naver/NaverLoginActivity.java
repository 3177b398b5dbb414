/*
 * Runs the Naver sign-in and stores the profile it returns. onCreate initializes the shared
 * OAuthLogin with the client id, secret and name from string resources and opens the Naver login
 * screen, whose outcome reaches loginHandler. On success UserInfoTask calls the profile endpoint
 * with the stored access token on a worker thread, then parses the JSON on the main thread and
 * writes its fields to preferences. The handler and the task reach the SDK and the preferences
 * through the static oauthLogin and context fields.
 */
package fenralix.app.naver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import org.json.JSONException;
import org.json.JSONObject;

import fenralix.app.R;

import app.render.AppUtils;

/**
 * Activity that runs the Naver OAuth flow, saves the returned profile to the "fenralix_photo"
 * preferences and finishes with RESULT_OK, or RESULT_CANCELED otherwise.
 */
public class NaverLoginActivity extends Activity {
	/**
	 * Static so that loginHandler and UserInfoTask use the instance initialized in onCreate.
	 */
	public static OAuthLogin oauthLogin;
	public static Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_naver_login);
        oauthLogin = OAuthLogin.getInstance();
        // init must run before startOauthLoginActivity, because the login request needs these
        // credentials.
        oauthLogin.init(
                this
                ,getResources().getString(R.string.naver_OAUTH_CLIENT_ID)
                ,getResources().getString(R.string.naver_OAUTH_CLIENT_SECRET)
                ,getResources().getString(R.string.naver_OAUTH_CLIENT_NAME)
        );
        oauthLogin.startOauthLoginActivity(this, loginHandler);
        context = this;
	}
	
	@Override
	public void onResume() {
	   super.onResume();
	}
	
	/**
	 * On failure this shows a cancel toast and finishes without calling setResult, so the caller
	 * gets the default RESULT_CANCELED.
	 */
	public OAuthLoginHandler loginHandler = new OAuthLoginHandler() {
		@Override
		public void run(boolean success) {
			if (success) {
				new UserInfoTask().execute();
			} else {
				Toast.makeText(context, "네이버로그인을 취소하였습니다.", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};
	
	public class UserInfoTask extends AsyncTask<Void, Void, String> {
		public String userName;
		public String userId, gender, birthday, email;

		public UserInfoTask() {
		}

    	@Override
        public void onPreExecute() {
        	
        }

		/**
		 * Runs on a worker thread because requestApi makes a network call; the raw response body
		 * goes to onPostExecute.
		 */
		@Override
		public String doInBackground(Void... params) {
			String url = "https://openapi.naver.com/v1/nid/me";
			String at = oauthLogin.getAccessToken(context);
			return oauthLogin.requestApi(context, at, url);
		}
		
		@Override
		public void onPostExecute(String content) {
			try {
				JSONObject loginResult = new JSONObject(content);
				if (loginResult.has("message")) {
					String result = loginResult.getString("message");
					// A "message" other than "success" ends the activity with RESULT_CANCELED.
					if (!result.equals("success")) {
						//로그인 실패
						setResult(RESULT_CANCELED);
						finish();
						return;
					}
				}
				
				if (loginResult.has("response")) {
					// Fields start as empty strings, so a profile that lacks a key stores an empty
					// value rather than null.
					userId = "";
					userName = "";
					email = "";
					gender = "";
					birthday = "";
					
					JSONObject response = loginResult.getJSONObject("response");
					if (response.has("id"))
						userId = response.getString("id");
					if (response.has("email"))
						email = response.getString("email");
					if (response.has("name"))
						userName = response.getString("name");
					if (response.has("gender"))
						gender = response.getString("gender");
					if (response.has("birthday"))
						birthday = response.getString("birthday");
					
					//SharedPreferences 에 저장
					SharedPreferences pref = context.getSharedPreferences("fenralix_photo", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("user_sns_site", "naver");
					// The email goes in user_sns_id and the Naver id goes in user_sns_key.
					editor.putString("user_sns_id", email);
					editor.putString("user_sns_name", AppUtils.stripSpecialChars(userName));
					editor.putString("user_sns_key", userId);
					editor.putString("user_sns_gender", gender);
					editor.putString("user_sns_birth", birthday);
					// commit writes synchronously, so the values are saved before the activity
					// finishes.
					editor.commit();
					
					setResult(RESULT_OK);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
