/*
 * Gson request body carrying user, SNS, device and network fields plus a cart_info list, written
 * under the snake_case keys given by @SerializedName. Strings default to empty and the list to an
 * empty ArrayList, so unset fields still appear in the output. The class has setters only.
 */
package app.model;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class CartRequest {
	@SerializedName("user_id")
	private String userId = "";
	
	@SerializedName("user_imei")
	private String userImei = "";
	
	@SerializedName("sns_id")
	private String snsId = "";
	
	@SerializedName("sns_key")
	private String snsKey = "";
	
	@SerializedName("sns_site")
	private String snsSite = "";
	
	@SerializedName("os")
	private String os = "";
	
	@SerializedName("os_version")
	private String osVersion = "";
	
	@SerializedName("app_version")
	private String appVersion = "";
	
	@SerializedName("network")
	private String network = "";

	@SerializedName("cart_info")
	private List<CartInfoRecord> cartInfo = new ArrayList<CartInfoRecord>();

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * Stores the caller's list itself, not a copy; with a null list, Gson's default settings leave
	 * cart_info out of the output.
	 */
	public void setCartInfo(List<CartInfoRecord> cartInfo) {
		this.cartInfo = cartInfo;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setSnsId(String snsId) {
		this.snsId = snsId;
	}

	public void setSnsKey(String snsKey) {
		this.snsKey = snsKey;
	}

	public void setSnsSite(String snsSite) {
		this.snsSite = snsSite;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserImei(String userImei) {
		this.userImei = userImei;
	}
}
