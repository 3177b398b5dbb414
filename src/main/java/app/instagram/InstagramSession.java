/*
 * Reads a stored Instagram login from the private SharedPreferences file "Instagram_Preferences";
 * nothing here writes to it.
 */
package app.instagram;

import android.content.Context;
import android.content.SharedPreferences;

public class InstagramSession {
	public SharedPreferences preferences;
	public Context context;

	public InstagramSession(Context context) {
		this.context = context;
		preferences = this.context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Returns an empty string when no token is stored.
	 */
	public String getAccessToken() {
		return preferences.getString("access_token", "");
	}

	/**
	 * Returns null when the token is missing or empty; otherwise fills a user from the userid,
	 * username, fullname, profilpic and access_token keys, each defaulting to empty.
	 */
	public InstagramUser getUserInfo() {

		String accessToken  = preferences.getString("access_token", "");
		if ( accessToken.equals("") )
			return null;

		InstagramUser user = new InstagramUser();
		user.userId         = preferences.getString("userid", "");
		user.username       = preferences.getString("username", "");
		user.fullName       = preferences.getString("fullname", "");
		user.profilePic     = preferences.getString("profilpic", "");
		user.accessToken    = preferences.getString("access_token", "");

		return user;
	}

}
