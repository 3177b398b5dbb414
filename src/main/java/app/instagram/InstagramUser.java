/*
 * Plain holder for an Instagram account's stored id, names, picture and token.
 */
package app.instagram;

public class InstagramUser {

	public String userId;
	public String username;
	public String fullName;
	public String profilePic;
	public String accessToken;

}
