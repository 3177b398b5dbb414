/*
 * Gathers the app's shared static helpers: HTTP calls through Apache HttpClient, string
 * preferences, small string and path utilities, and bitmap loading and reshaping. The network
 * calls (postJson, postFormEucKr, getEucKrPage, getHttpsPage) each build a fresh client with
 * createClient, execute one request, and decode the body with readStream in UTF-8 or EUC-KR.
 * Settings live in two preference files, "gsPreferences" for the generic get/set helpers and
 * "fenralix_photo" for login and event values, so a value written through one set of helpers is
 * never seen by the other. The bitmap loaders follow one order: read bounds, pick inSampleSize,
 * decode, then optionally rotate by EXIF or a given angle and center-crop through rotateBitmap and
 * cropCenter. Both of those recycle their input whenever they return a new bitmap.
 */
package app.render;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.SSLSessionCache;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import androidx.lifecycle.NodeAndFile;

import app.model.PageTexts;
import app.cydavan.download.AntiAliasPaint;

import util.ContentValuesHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Random;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;

public class AppUtils {
	
	/**
	 * Fallback returned by getPrefInt when the context or key is null or the key is absent.
	 */
	public static final int DEFAULT_VALUE = 0;
	private static Random r = new Random( System.currentTimeMillis() );
	
	/**
	 * Client with 60-second connect and socket timeouts and the default connection manager, unlike
	 * createClient, which also sets protocol options and registers explicit schemes.
	 */
	public static org.apache.http.client.HttpClient createDefaultClient() {
		org.apache.http.params.BasicHttpParams params = new org.apache.http.params.BasicHttpParams();
		params.setParameter("http.connection.timeout", 60000);
		params.setParameter("http.socket.timeout", 60000);
		return new org.apache.http.impl.client.DefaultHttpClient(params);
	}

	/**
	 * Sends json as a UTF-8 application/json body and returns the response body, or "" when no
	 * response was obtained. An IOException from execute is logged and rethrown, while a
	 * ClientProtocolException is only logged, so the method falls through with a null response and
	 * returns "". Uses a 30-second connect and 60-second socket timeout.
	 */
	public static String postJson(Context context, String url, String json) throws IOException {
		org.apache.http.client.HttpClient httpClient = createClient(context, 30000, 60000);
		org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(url);
		org.apache.http.HttpResponse response = null;
		InputStream inputStream = null;
		String result = "";
		
		try {
			httpPost.setHeader("Content-type", "application/json");
			// The isBlank test on the literal "UTF-8" is always false, so the entity's content
			// type always carries an explicit UTF-8 charset.
			org.apache.http.entity.StringEntity stringEntity = new org.apache.http.entity.StringEntity(json, org.apache.http.entity.ContentType.create(
					org.apache.http.entity.ContentType.APPLICATION_JSON.getMimeType(), !org.apache.http.util.TextUtils.isBlank("UTF-8") ? Charset.forName("UTF-8") : null));
			httpPost.setEntity(stringEntity);
		} catch (Exception e) {
			Log.d("log", "UnsupportedEncodingException");
			e.printStackTrace();
		} 
		// Making HTTP Request  
		try {
			response = httpClient.execute(httpPost);
		
		} catch (org.apache.http.client.ClientProtocolException e) {
			// writing exception to log
			Log.d("log", "ClientProtocolException");
			e.printStackTrace();
		}  catch (IOException e) {
			// writing exception to log
			ContentValuesHelper.log("Network IOException POST", url, "log");
			
			// Rethrown so callers can tell a network failure apart from an empty body.
			throw e;
		} 
		
		// Checking response  
		if(response!=null){
			ContentValuesHelper.log("InputStream postHttpSSLWithJson", url, "log");			
			
			try {
				inputStream = response.getEntity().getContent();
			} catch (IllegalStateException e) {
				Log.d("log", "IllegalStateException");
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("log", "IOException");
			}
			
			// readStream closes the entity stream once it has been read.
			result = readStream(inputStream, "utf-8");
			
			ContentValuesHelper.log("result = ", result, "log");

		}
		
		return result; 
	}
	
	/**
	 * Posts the pairs as a form body encoded in EUC-KR and decodes the reply in EUC-KR as well, so
	 * both directions use the same charset. Errors are handled as in postJson: an IOException
	 * propagates and a protocol error yields "".
	 */
	public static String postFormEucKr(Context context, String url, List<? extends NameValuePair> list) throws IOException {
		org.apache.http.client.HttpClient httpClient = createClient(context, 60000, 60000);
		org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(url);
		org.apache.http.HttpResponse response = null;
		InputStream inputStream = null;
		String result = "";
		
		try {
			org.apache.http.client.entity.UrlEncodedFormEntity urlencodedformentity = new org.apache.http.client.entity.UrlEncodedFormEntity(list, "euc_kr");
			httpPost.setEntity(urlencodedformentity);
		} catch (UnsupportedEncodingException e) {
			Log.d("LOGO_ACTIVITY+TAG", "UnsupportedEncodingException");
			e.printStackTrace();
		} 
		// Asks the server to close the connection after this one exchange, since the client is
		// built per call and is never reused.
		httpPost.addHeader(new org.apache.http.message.BasicHeader("Connection", "close"));
		
		// Making HTTP Request  
		try {
			response = httpClient.execute(httpPost);
		
		} catch (org.apache.http.client.ClientProtocolException e) {
			// writing exception to log
			Log.d("LOGO_ACTIVITY+TAG", "ClientProtocolException: " + url + e.getMessage().toString());
			e.printStackTrace();
		}  catch (IOException e) {
			Log.d("LOGO_ACTIVITY+TAG", "Network IOException: " + url + e.getMessage().toString());
			throw e;
		} 
		
		// Checking response  
		if(response!=null){
			ContentValuesHelper.log("InputStream postHttpSSL_euckr", url, "LOGO_ACTIVITY+TAG");			
			
			try {
				inputStream = response.getEntity().getContent();
			} catch (IllegalStateException e) {
				Log.d("LOGO_ACTIVITY+TAG", "IllegalStateException");
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("LOGO_ACTIVITY+TAG", "IOException");
			}
			
			result = readStream(inputStream, "euc-kr");
			
			ContentValuesHelper.log("result = ", result, "LOGO_ACTIVITY+TAG");
		}
		
		return result; 
	}

	/**
	 * Builds a new HttpClient on every call, with HTTP/1.1, a UTF-8 content charset, the given
	 * timeouts in milliseconds and Expect: 100-continue turned off, so a POST body goes out
	 * without waiting for an interim reply. Plain http is mapped to port 80 and https to 443 with
	 * the default SSL socket factory. The method synchronizes on the class, so concurrent callers
	 * build their clients one at a time.
	 */
	public static synchronized org.apache.http.client.HttpClient createClient(Context context, int connectionTimeout, int socketTimeout) {
		if( context != null ) {
			SSLSessionCache sslSessionCache = new SSLSessionCache(context);
		}
		
		org.apache.http.params.BasicHttpParams params = new org.apache.http.params.BasicHttpParams();
		params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		params.setParameter("http.protocol.content-charset", "utf-8");
		params.setParameter("http.connection.timeout", connectionTimeout);
		params.setParameter("http.socket.timeout", socketTimeout);
		params.setParameter("http.protocol.expect-continue", Boolean.FALSE);

		org.apache.http.conn.scheme.SchemeRegistry schemeRegistry = new org.apache.http.conn.scheme.SchemeRegistry();
		org.apache.http.conn.scheme.Scheme httpScheme = new org.apache.http.conn.scheme.Scheme("http", org.apache.http.conn.scheme.PlainSocketFactory.getSocketFactory(), 80);
		schemeRegistry.register(httpScheme);
		
		org.apache.http.conn.ssl.SSLSocketFactory sslSocketFactory = null;
		sslSocketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
		
		org.apache.http.conn.scheme.Scheme httpsScheme = new org.apache.http.conn.scheme.Scheme("https", sslSocketFactory, 443);
		schemeRegistry.register(httpsScheme);

		// The thread-safe manager lets the returned client be shared across threads if a caller
		// keeps it.
		org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager cm = new org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager(params, schemeRegistry);
		org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient(cm, params);
		
		return httpClient;
	}

	/**
	 * Height in pixels of the default display, looked up through the application context.
	 */
	public static int getScreenHeight(Context context)
	{
		return ((WindowManager) context.getApplicationContext().getSystemService(context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}

	/**
	 * Width in pixels of the default display, looked up the same way as getScreenHeight.
	 */
	public static int getScreenWidth(Context context)
	{
		return ((WindowManager) context.getApplicationContext().getSystemService(context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	/**
	 * Returns the fixed server base URL, which ends in a slash so API paths can be appended
	 * directly.
	 */
	public static String getServerUrl(Context context) {
		String url;
		String protocol = getPrefString(context, "pref_key_protocol" ).equals("on") ? "https://" : "http://";

		url = "https://app.server.example/";
		
		return url;
	}
	
	/**
	 * Reads the platform "status_bar_height" dimension. getIdentifier returns 0 when the resource
	 * is absent, and the method then returns 0.
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	public static PageTexts getUserInfo(Context context)
	{					
		PageTexts userInfoTexts = new PageTexts();
		SharedPreferences defaultPref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		userInfoTexts.title = defaultPref.getString("autologin_userid", "");
		userInfoTexts.author = defaultPref.getString("login_password", "");
		userInfoTexts.subtitle = defaultPref.getString("username", "");
		userInfoTexts.description = defaultPref.getString("user_email", "");
		userInfoTexts.copyright = defaultPref.getString("user_mobile", "");
		
		return userInfoTexts;
	}
	
	/**
	 * Builds the basket_list request on the server base URL. userId and ID are appended verbatim
	 * with no encoding, and ID gets no separator, so any leading "&" must already be part of ID:
	 * userId "u1" with ID "&page=2" gives
	 * ".../api/basket.class.s2.asp?mode=basket_list&user_id=u1&page=2".
	 */
	public static String buildBasketListUrl(Context context, String userId, String ID) {
		StringBuilder urlBuilder = new StringBuilder();
		String url = getServerUrl(context);

		urlBuilder.append(url);
		urlBuilder.append("api/");
		urlBuilder.append("basket.class.s2.asp" + "?mode=");
		urlBuilder.append("basket_list");
		urlBuilder.append("&user_id=" + userId);
		urlBuilder.append(ID);

		return urlBuilder.toString();
	}
	
	/**
	 * True whenever the platform reports an active network, without checking whether it is
	 * actually connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null;
	}

	public static boolean isNullOrEmpty(String text) {
		if(NodeAndFile.exists(text)) {
			return true;
		}
		return false;
		
	}
	
	// true when the text is not null and holds at least one non-whitespace character
	public static boolean isBlank(String text) {
		if (text == null) {
			return false;
		}
		final int strLen = text.length();
		// Steps by Character.charCount, so a surrogate pair is tested as one code point. An empty
		// string never enters the loop and returns false.
		for (int i = 0; i < strLen; ) {
			int codePoint = text.codePointAt(i);
			if ((Character.isWhitespace(codePoint) == false)) {
				return true;
			}
			i += Character.charCount(codePoint);
		}
		return false;
	}
	
	/**
	 * Reads from "gsPreferences" and returns false when the context is null or the key is absent.
	 */
	public static boolean getPrefBoolean(Context context, String _key)
	{
		if (context == null) return false;

		SharedPreferences settings = context.getSharedPreferences("gsPreferences", Context.MODE_PRIVATE);
		if (settings!=null) 
			return settings.getBoolean(_key, false);
		else
			return false;
	}

	
	/**
	 * Reads the whole file line by line and ends each line with "\n", so "a\r\nb" comes back as
	 * "a\nb\n". Returns null if the file is missing or a read fails.
	 */
	public static String readFileToString(File file)
	{		
		try {

			BufferedReader buf = new BufferedReader(new FileReader(file));
				
			StringBuilder sb = new StringBuilder();
			String line;
						
			while (( line = buf.readLine()) != null) {
				sb.append(line).append("\n");
			}
			
			buf.close();
			return sb.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns DEFAULT_VALUE (0) for a null context, a null key or an absent key, so a stored 0
	 * cannot be told apart from "not set".
	 */
	public static int getPrefInt(Context context, String _key)
	{
		if (context == null) return DEFAULT_VALUE;
		
		if( _key == null ) return DEFAULT_VALUE;

		SharedPreferences settings = context.getSharedPreferences("gsPreferences", Context.MODE_PRIVATE);
		if (settings!=null) 
			return settings.getInt(_key, DEFAULT_VALUE);
		else
			return DEFAULT_VALUE;
	}
	
	/**
	 * Returns "" for a null context or an absent key.
	 */
	public static String getPrefString(Context context, String _key)
	{
		if (context == null) return "";
		SharedPreferences settings = context.getSharedPreferences("gsPreferences", Context.MODE_PRIVATE);
		if (settings!=null) 
			return settings.getString(_key, "");
		else
			return "";
	}
	
	/**
	 * Trims the text, then deletes every character in the class " ` ~ ! @ # $ % ^ & * ( ) { [ ] }
	 * ? > < | +, keeping letters, digits, spaces and other punctuation such as "-", "." or "=".
	 * For example " (a+b)=c " becomes "ab=c". Null or empty input returns "".
	 */
	public static String stripSpecialChars(String result)
	{
		if (result == null || result.isEmpty()) return "";
		String myString = result;
			
		try
		{
			myString = result.trim().replaceAll("[\"`~!@#$%^&*(){\\[\\]}?><|+]", "");
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		return myString;
	}
	
	/**
	 * Writes the bitmap at quality 100 in the given format and returns the file's absolute path.
	 * Returns null only if the file cannot be opened for writing.
	 */
	public static String saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat compressFormat)
	{
		File tempFile = new File(path);
		
		try {
			bitmap.compress(compressFormat, 100, new FileOutputStream(tempFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		
		return tempFile.getAbsolutePath();
	}

	
	/**
	 * The set helpers use commit, which writes to disk synchronously before returning, so a get
	 * made right after sees the new value.
	 */
	public static void setPrefBoolean(Context context, String _key, boolean _value)
	{
		if (context == null) return;

		SharedPreferences settings = context.getSharedPreferences("gsPreferences", Context.MODE_PRIVATE);
		if (settings!=null)
		{
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean(_key, _value);
			edit.commit();
		}
	}

	
	public static void setPrefInt(Context context, String _key, int _value)
	{
		if (context == null) return;
		
		// A null key is stored under "" instead of failing.
		if( _key == null ) _key = "";
		if( _value == 0 ) _value = AppUtils.DEFAULT_VALUE;

		SharedPreferences settings = context.getSharedPreferences("gsPreferences", Context.MODE_PRIVATE);
		if (settings!=null)
		{
			SharedPreferences.Editor edit = settings.edit();
			edit.putInt(_key, _value);
			edit.commit();
		}
	}
	
	/**
	 * A null value is stored as "" so getPrefString never hands back null for this key.
	 */
	public static void setPrefString(Context context, String _key, String _value)
	{
		if (context == null) return;
		
		if( _value == null ) _value = "";

		SharedPreferences settings = context.getSharedPreferences("gsPreferences", Context.MODE_PRIVATE);
		if (settings!=null)
		{
			SharedPreferences.Editor edit = settings.edit();
			edit.putString(_key, _value);
			edit.commit();
		}
	}

	/**
	 * Returns a new ARGB_8888 bitmap that is size pixels larger on every side, filled with bgcolor
	 * and with the source drawn unscaled at (size, size). For example, 100x50 with size 10 gives
	 * 120x70. The source is not recycled. Null or zero-sized input returns null.
	 */
	public synchronized static Bitmap addPadding( Bitmap bmp, int size, int bgcolor ) {
	    if ((bmp != null) && (bmp.getWidth() != 0) && (bmp.getHeight() != 0)) {
	    	AntiAliasPaint paint = new AntiAliasPaint();
	    	
			Bitmap newBitmap = Bitmap.createBitmap(bmp.getWidth() + size * 2, bmp.getHeight() + size * 2, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(newBitmap);

			canvas.drawColor(bgcolor);
			
			canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(size, size, bmp.getWidth() + size, bmp.getHeight() + size), paint);
			
			return newBitmap;
	    }
	    else {
	         return null;
		}
	}
	
	/**
	 * Stores the event URL in "fenralix_photo", where null becomes "".
	 */
	public static void saveEventUrlInfo(Context context, String event_url)
	{
		String url = event_url == null ? "" : event_url;
		
		SharedPreferences defaultPreferences = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = defaultPreferences.edit();
		editor.putString("pref_key_event_url_info", url);
		
		editor.commit();
	}
	
	/**
	 * Sets the flag that isLoggedIn reads.
	 */
	public static void setLoginStatus(Context context, boolean login_status)
	{
		SharedPreferences defaultPreferences = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = defaultPreferences.edit();
		
		editor.putBoolean("loginstatus", login_status);
		editor.commit();
	}
	
	/**
	 * Stores today's date as year-month-day. Date's year counts from 1900 and its month from 0,
	 * hence the +1900 and +1. Month and day are not zero-padded.
	 */
	public static void saveTodayEventDate(Context context)
	{
		SharedPreferences defaultPreferences = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = defaultPreferences.edit();
		Date d = new Date();
		
		String todayDate = (d.getYear() + 1900) + "-" + (d.getMonth() + 1) + "-" + d.getDate();
		editor.putString("pref_key_event_no_", todayDate );
		
		Log.e("TEST", "set today="+todayDate);
		
		editor.commit();
	}
	
	/**
	 * Fetches the URL with getHttpsPage and parses its "app_info" array. The first entry whose
	 * book_order_no equals order_no and whose order_info is "basket" decides the answer: true only
	 * when its delete_flag is 0. An entry with a matching number but another order_info is skipped
	 * and the scan goes on. Malformed JSON, including an empty reply, throws JSONException.
	 */
	public static boolean isInBasket(Context context, String order_no, String url) throws IOException, JSONException {
		boolean result = false;

		String str_return = AppUtils.getHttpsPage(context, url);
		JSONObject jsonRootObject = new JSONObject(str_return);

		// Get the instance of JSONArray that contains JSONObjects
		JSONArray jsonArray = jsonRootObject.getJSONArray("app_info");

		// Iterate the jsonArray; the first basket entry with the order number decides
		for(int n = 0; n < jsonArray.length(); n++)
		{
			JSONObject object = jsonArray.getJSONObject(n);
			String book_order_id = object.getString("book_order_no");

			if(book_order_id.equals(order_no))
			{
				String order_info = object.getString("order_info");

				if(order_info.equals("basket")) {
					int deleteFlag =  object.getInt("delete_flag");

					if(deleteFlag == 0) {
						result = true;
					}
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Divides by 1.5 before applying display density. For example, size 300 at density 3.0 gives
	 * (int)(200 * 3.0) = 600.
	 */
	public static int toScaledPixels(Context context, int size) {
		return (int)(size / 1.5f * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Overwrites the file, since append is false. Any failure is only printed.
	 */
	public static void writeFile(File file, String content) {		
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));				
			writer.write(content);			
			writer.close();			
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees. An unreadable file, a missing tag
	 * or any other orientation value, such as a mirrored one, yields 0.
	 */
	public synchronized static int getExifRotation(String filepath) {		
		ExifInterface exif = null;
		
		try {			
			exif = new ExifInterface(filepath);
		} catch (IOException e) {
			Log.e("StylePhoto", "cannot read exif");
			e.printStackTrace();
		}
		
		if (exif != null)
		{
			// We only recognize a subset of orientation tag values.
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					-1);
			
			if (orientation != -1)
			{
				int rotationAngle = 0;
				
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				{
					rotationAngle = 90;
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				{
					rotationAngle = 180;
				}
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				{
					rotationAngle = 270;
				}
				
				return rotationAngle;
			}	
		}
		
		return 0;
	}
	
	/**
	 * Decodes bounds first, then uses the smaller of the two width and height ratios, truncated,
	 * as the sample size. For example, a 2000x1000 resource with limits 500x500 gives min(4, 2) =
	 * 2. A result below 1 becomes 0, which BitmapFactory treats as no subsampling.
	 */
	public static Bitmap decodeResourceSampled(Context context, int resourceId, float widthLimit, float heightLimit)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap image = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

		int scale = (int)Math.min(options.outWidth / widthLimit, options.outHeight / heightLimit);

		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		options.inPurgeable = true;
		image = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
		return image;
	}
	
	/**
	 * Rotates about the center with filtering. When a new bitmap is produced the source is
	 * recycled, so callers must use only the returned reference. An angle of 0 or a null source
	 * comes back unchanged, and on OutOfMemoryError the unrotated source is returned.
	 */
	public synchronized static Bitmap rotateBitmap(Bitmap source, int angle)
	{
		if (angle == 0 || source == null) return source;
		
	    Matrix matrix = new Matrix();
	    matrix.setRotate(angle, (float) source.getWidth() / 2, (float) source.getHeight() / 2);
	    
	    try {
		    Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		    
		    if (source != rotatedBitmap)
		    {
		    	source.recycle();
		    	source = rotatedBitmap;
		    }
	    }catch(OutOfMemoryError e){e.printStackTrace();}
	    
	    
	    return source;
	}
	
	/**
	 * Scales the image so its longer side equals size, keeping the aspect ratio. For example,
	 * 2000x1000 with size 500 gives ratio 2 and a 500x250 result, both scale factors being 0.25.
	 * An image already within size is returned as is. Otherwise the input is recycled when a new
	 * bitmap is made, and any Throwable yields null.
	 */
	public static Bitmap resizeBitmap(Bitmap img, int size)
	{
		try{
			int width = img.getWidth();
			int height = img.getHeight();		
			
			if (Math.max(width, height) <= size) return img;
					
			float widthTmp = width;
			float heightTmp = height;		
			float ratio = widthTmp / heightTmp;
			
			// width will be larger than height
			if (width > height)
			{
				widthTmp = (float)size;
				heightTmp = widthTmp / ratio;
			}
			else
			{
				heightTmp = (float)size;
				widthTmp = heightTmp * ratio;
			}
			
			Matrix m = new Matrix();
			m.postScale(widthTmp / width, heightTmp / height);
			Bitmap imgResizedWithNewWidth = Bitmap.createBitmap(img, 0, 0, width, height, m, true);
			
			if (img != imgResizedWithNewWidth)
				img.recycle();
			
			return imgResizedWithNewWidth;
		}catch (Throwable ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Opens a GET that follows redirects and skips caches, and returns the body stream only for
	 * HTTP 200, otherwise null. A non-HTTP URL such as file: throws. Any failure while connecting
	 * is rethrown as an IOException carrying the original message. The caller must close the
	 * returned stream.
	 */
	public static InputStream openUrlStream(String url) throws IOException
	{
		URL aURL = new URL(url);
		URLConnection conn = aURL.openConnection();
		
		if (!(conn instanceof HttpURLConnection))                     
		{
			throw new IOException("Not an HTTP connection");
		}
			
		try
		{
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.setUseCaches(false);
			httpConn.connect();
			int response = httpConn.getResponseCode();                 
			if (response == HttpURLConnection.HTTP_OK) 
			{
				return httpConn.getInputStream();
			}
			else
				return null;
			}                                   
		catch (Exception ex)
		{
			throw new IOException("Error connecting : " + ex.getMessage());
		}      
	}
	
	/**
	 * Converts dp to pixels, adding 0.5 to round to nearest. For example, 10dp at density 2.625
	 * gives (int)26.75 = 26.
	 */
	public static int dipToPx(Context context, float dp) {
	      float scale= context.getResources().getDisplayMetrics().density;
	      return (int) (dp*scale + 0.5f);
	 }
	
	/**
	 * Decodes the stream with the given charset, ending every line with "\n", and always closes
	 * the stream, even after a read error. Text read before an error is still returned.
	 */
	public static String readStream(InputStream inputStream, String encoding) {
		StringBuilder builder = new StringBuilder();
		BufferedReader bufferedReader = null;
		String temp = null;
		
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
			while ((temp = bufferedReader.readLine()) != null) {
				builder.append(temp + "\n");	
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		
		return builder.toString();
	}
	
	/**
	 * Rounds to a multiple of ten, with remainders up to 5 rounding down: 15 gives 10 and 16 gives
	 * 20. For negatives the remainder is not positive, so -16 gives -10.
	 */
	public static int roundToTen(int number){
	    
		if( number == 0 ) return 0;
		
		int remain = number%10;
	    number -=remain;
	    if(remain > 5 )
	        number+=10;
	    else
	        number+=0;

	    return number;
	}
	

	/**
	 * Downloads serverPath to localPath and returns null on success. Otherwise it returns a
	 * message: the main-thread refusal, the non-200 status line, or "Download failed: " with the
	 * exception. It must run off the main thread.
	 */
	public static String downloadFile(String serverPath, String localPath)
	{
		if( Looper.myLooper() == Looper.getMainLooper()) {
		    // You still cannot start this on the main thread
		    return "Could not download on main thread.";
		}
		    
		HttpURLConnection c = null;
		String status = null;
        OutputStream os = null;
        InputStream is = null;
			
        try {
			Log.d("LOGO_ACTIVITY+TAG", "serverPath: " + serverPath);
			Log.d("LOGO_ACTIVITY+TAG", "localPath: " + localPath);
			
            URL url = new URL(serverPath);
			c = (HttpURLConnection) url.openConnection();
            c.connect();
			
            // Expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	int response = c.getResponseCode();
            	status = "Server returned HTTP " + c.getResponseCode()
                        + " " + c.getResponseMessage();
                return status;
            }
            
            // might be -1: server did not report the length
            int fileLength = c.getContentLength();
			
			// download the file
			is = c.getInputStream();
			os = new FileOutputStream(localPath);
			
			byte[] data = new byte[4096];
			int count;
			// Copies in 4096-byte chunks until end of stream. The output is closed in finally, so
			// a partly written file may remain after a failure.
			while ((count = is.read(data)) != -1) {
				os.write(data, 0, count);
			}	
		} catch (Exception e) {
			Log.d("LOGO_ACTIVITY+TAG", "Error serverPath: " + serverPath);
			Log.d("LOGO_ACTIVITY+TAG", "Error localPath: " + localPath);
			status = "Download failed: " + e;
			e.printStackTrace();
		} finally {
			try {
				if (os != null)
					os.close();
				if (is != null)
					is.close();
			} catch (IOException ignored) {
			}
			
			if (c != null) {
				c.disconnect();
			}
		}
		
		return status; 
	}	
	
	/// read image file from url
	public static boolean downloadToFile(String server_path, String save_path )
	{
		if( server_path.equals("")) return false;
		boolean bl_result = true;
		
		try
		{
			///download the file 
			File bg_img = new File( save_path );
			
			float fl_down = 0;

			URL url = new URL( server_path );
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			int len = conn.getContentLength();

			byte[] byteData; 
			InputStream input = null; 
			input = conn.getInputStream();
			int ave = input.available();

			// The buffer is sized from available() plus one, so it always holds at least one byte
			// even when nothing is buffered yet.
			byteData = new byte[ave+1]; 

			FileOutputStream out = new FileOutputStream( bg_img );
			int data = 0, h;
			float fl_sub;
			// The copy stops when read returns 0 or -1.
			while((h = input.read( byteData )) > 0) 
			{

				data += h;
				fl_sub = (float)((data/(double)len)*100); 
				if( (int)fl_sub != (int)fl_down )
				{
					fl_down = fl_sub;
				}
				out.write(byteData, 0, h); 

			}
			input.close();
			out.close();

			conn.disconnect(); 
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			bl_result = false;
		}
		catch ( OutOfMemoryError e )
		{
			e.printStackTrace();
			bl_result = false;
		}
		
		return bl_result;		
	}

	/**
	 * Trims and replaces only spaces with "%20": " a b " gives "a%20b". Other characters are left
	 * as they are.
	 */
	public static String encodeUrlSpaces(String result)
	{
		if (result == null || result.isEmpty()) return "";
		String myString = result;
			
		try
		{
			myString = result.trim().replace(" ", "%20");
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		return myString;
	}
	
	/**
	 * Cuts a desRealWidth x desRealHeight region from the middle. For example, 1000x800 to 600x600
	 * starts at (200, 100). The target must fit inside the source, or createBitmap throws, and
	 * only OutOfMemoryError is caught. The input is recycled whenever a new bitmap is returned.
	 */
	public synchronized static Bitmap cropCenter( Bitmap bmp, int desRealWidth, int desRealHeight ) {
		
		int bmpRealWidth = bmp.getWidth();
		int bmpRealHeight = bmp.getHeight();
		
        // crop around the center
        int startX = (bmpRealWidth - desRealWidth)/2;
        int startY = (bmpRealHeight - desRealHeight)/2;
        
        try{
	        Bitmap bmp2 = Bitmap.createBitmap(bmp, startX, startY, desRealWidth, desRealHeight);
	        
	        if (bmp != bmp2)
	        {
	        	bmp.recycle();
	        	bmp = bmp2;
	        }
        }catch(OutOfMemoryError e)
        {
        	e.printStackTrace();
        }
        
        return bmp;
	}
	
	 /**
	  * Returns the text after the last "/" with the last four characters dropped, so "/sd/pic.jpg"
	  * gives "pic". Null, empty or shorter-than-5 paths give "". If the slash falls inside the
	  * last four characters, the substring throws and "" is returned.
	  */
	 public static String getFileNameWithoutExtension( String path ){
		 String result = "";
		 try {
			 if (path != null && !path.equals("")) {
				 
				 if (path.length() < 5) return "";
				 result = path.substring( path.lastIndexOf( "/" ) + 1, path.length() - 4);
			 }
		 } catch ( Exception e ) {}
		 return result;
	 }
	 
	 /**
	  * Returns everything after the last "/", or the whole path when there is none. Null, empty or
	  * shorter-than-5 paths give "".
	  */
	 public static String getFileName( String path ){
		 String result = "";
		 try {
			 if (path != null && !path.equals("")) {
				 
				 if (path.length() < 5) return "";
				 result = path.substring( path.lastIndexOf( "/" ) + 1, path.length());
			 }
		 } catch ( Exception e ) {}
		 return result;
	 }
	 
	/**
	 * GET with 60-second timeouts and Connection: close, decoding the body as EUC-KR. An
	 * IOException propagates, and a protocol error returns "".
	 */
	public static String getEucKrPage(Context context, String url) throws IOException {
		org.apache.http.client.HttpClient httpClient = createClient(context, 60000, 60000);
		org.apache.http.client.methods.HttpGet httpRequest = new org.apache.http.client.methods.HttpGet(url);
		org.apache.http.HttpResponse response = null;
		InputStream inputStream = null;
		String result = "";
		
		httpRequest.addHeader("Connection", "close");
		
		// Making HTTP Request  
		try {
			response = httpClient.execute(httpRequest);
		
		} catch (org.apache.http.client.ClientProtocolException e) {
			// writing exception to log
			Log.d("LOGO_ACTIVITY+TAG", "ClientProtocolException GET" + url);
			e.printStackTrace();
		}  catch (IOException e) {
			// writing exception to log
			ContentValuesHelper.log("Network IOException GET", url, "LOGO_ACTIVITY+TAG");
			throw e;
		} 
		
		// Checking response  
		if(response!=null){
			ContentValuesHelper.log("InputStream + getHttp", url, "LOGO_ACTIVITY+TAG");			
			
			try {
				inputStream = response.getEntity().getContent();
			} catch (IllegalStateException e) {
				Log.d("LOGO_ACTIVITY+TAG", "IllegalStateException");
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("LOGO_ACTIVITY+TAG", "IOException");
			}
			
			result = readStream(inputStream, "euc-kr");
			
			ContentValuesHelper.log("result = ", result, "LOGO_ACTIVITY+TAG");
		}
		
		return result; 
	}
	
	/**
	 * Same flow as getEucKrPage, but with 30-second timeouts and a UTF-8 body. isInBasket parses
	 * its result.
	 */
	public static String getHttpsPage(Context context, String url) throws IOException {
		org.apache.http.client.HttpClient httpClient = createClient(context, 30000, 30000);
		org.apache.http.client.methods.HttpGet httpRequest = new org.apache.http.client.methods.HttpGet(url);
		org.apache.http.HttpResponse response = null;
		InputStream inputStream = null;
		String result = "";
		
		httpRequest.addHeader("Connection", "close");
		
		// Making HTTP Request  
		try {
			response = httpClient.execute(httpRequest);
		
		} catch (org.apache.http.client.ClientProtocolException e) {
			// writing exception to log  
			Log.d("log", "ClientProtocolException GET" + url);
			e.printStackTrace();
		}  catch (IOException e) {
			// writing exception to log
			ContentValuesHelper.log("Network IOException GET", url, "log");
			throw e;
		} 
		
		// Checking response  
		if(response!=null){
			ContentValuesHelper.log("InputStream getHttpSSL", url, "log");			
			
			try {
				inputStream = response.getEntity().getContent();
			} catch (IllegalStateException e) {
				Log.d("log", "IllegalStateException");
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("log", "IOException");
			}
			
			result = readStream(inputStream, "utf-8");
			
			ContentValuesHelper.log("result = ", result, "log");
		}
		
		return result; 	
	}
	
	/**
	 * Reads the factor after "x" in a "WxH" string: "1.5x2" with height 100 gives 200. A string
	 * without "x" throws ArrayIndexOutOfBoundsException.
	 */
	public static int scaleHeight(String orderId, int height) {
		String[] sizeInfo = orderId.split("x");
		float scaleSize = Float.parseFloat(sizeInfo[1]);
		return (int) (height * scaleSize);
	}
	
	/**
	 * Uses the factor before "x": "1.5x2" with width 100 gives 150.
	 */
	public static int scaleWidth(String orderId, int width) {
		String[] sizeInfo = orderId.split("x");
		float scaleSize = Float.parseFloat(sizeInfo[0]); //정사이즈의 가로
		return (int) (width * scaleSize);
	}

	/**
	 * Reads the flag written by setLoginStatus, false until it is set.
	 */
	public static boolean isLoggedIn(Context context){
		return context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("loginstatus", false);
	}
	
	/**
	 * Landscape images get width layoutSource and portrait or square ones get height wishWidth,
	 * with the other side kept in proportion by integer math. For example, 800x400 with
	 * layoutSource 400 gives 400x200. When composiotore is 1, both sides pass through
	 * toScaledPixels, so at density 2 this becomes 533x266. The source is not recycled.
	 */
	public static Bitmap scaleBitmap(Context context, int layoutSource, int wishWidth, Bitmap bitmap, int composiotore )
	{		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newHeight = 0;
		int newWidth = 0;
		
		if( width > height )
		{
			newWidth = layoutSource;
			newHeight = height * newWidth / width  ;		
		} else {
			newHeight = wishWidth;
			newWidth = width * newHeight / height  ;
		}
		
		// 1 for dp, 0 for px
		if(composiotore == 1) {
			newHeight = toScaledPixels(context, newHeight);
			newWidth = toScaledPixels(context, newWidth);
		}
		
		 Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                 bitmap, newWidth, newHeight, true);
		
		return resizedBitmap;
	}

	public synchronized static Bitmap loadBitmap(String filepath, int size) {
			
		Bitmap bitmap = null;

		try {
			File file = new File(filepath);
			
			if (!file.exists()) return null;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(filepath, options);
			
			if (size > 0)
			{
				options.inSampleSize = 1;
				
				// Raises the sample size until either side fits within size times the sample. For
				// 4000x3000 with size 1000 it stops at 3, because 3000 is not greater than 3000.
				// The loop stops as soon as one side fits.
				while (options.outHeight > size * options.inSampleSize && options.outWidth > size * options.inSampleSize) // fit to correct size
				{
					options.inSampleSize++;
				}
			}
	
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inDither = true;
			
			bitmap = BitmapFactory.decodeFile(filepath, options);
					
			if( bitmap == null) return null;
			
			// Makes a mutable ARGB_8888 copy before rotating it by the file's EXIF angle.
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			
			// The ARGB copy is what rotateBitmap may recycle. The first decoded bitmap is left to
			// the garbage collector.
			return rotateBitmap(bitmap, getExifRotation(filepath));
		} catch (OutOfMemoryError e)
		{
			//out of memory detected, return null
			e.printStackTrace();
		}catch (Exception e)
		{
			e.printStackTrace();
			//something wrong with filepath
		}
		
		return null;
	}
	
	
	// load bitmap only, don't make the bitmap ARGB_8888
	public synchronized static Bitmap loadBitmapSampled(String filepath, int size)
	{
		try {
			File file = new File(filepath);
			
			if (!file.exists()) return null;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(filepath, options);
			
			if (size > 0)
			{
				options.inSampleSize = 1;
				
				while (options.outHeight > size * options.inSampleSize && options.outWidth > size * options.inSampleSize) // fit to correct size
				{
					options.inSampleSize++;
				}
			}
	
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inDither = true;
			
			return  BitmapFactory.decodeFile(filepath, options);
		} catch (OutOfMemoryError e)
		{
			//out of memory detected, return null
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Decodes with sampling, rotates by EXIF, then center-crops to widthRatio:heightRatio. A null
	 * decode passes through rotateBitmap as null and returns null.
	 */
	public synchronized static Bitmap loadBitmapCropped(String filepath, int size, float widthRatio, float heightRatio)
	{
		try {
			File file = new File(filepath);
			
			if (!file.exists()) return null;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(filepath, options);
			
			if (size > 0)
			{
				options.inSampleSize = 1;
				
				while (options.outHeight > size * options.inSampleSize && options.outWidth > size * options.inSampleSize) // fit to correct size
				{
					options.inSampleSize++;
				}
			}
	
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inDither = true;
			
			Bitmap bitmap = rotateBitmap(BitmapFactory.decodeFile(filepath, options), getExifRotation(filepath));
			if (bitmap == null) return null;
			
			//crop center to widthRatio:heightRatio
			float newWidth, newHeight;
			newWidth = bitmap.getWidth();
			newHeight = bitmap.getHeight();
			
			// With ratio as height over width, an image too tall is cut in height and otherwise in
			// width. For example, 1200x900 with ratios 3 and 4 gives ratio 1.333, so the width
			// becomes 900 / 1.333 = 675 and the crop is 675x900.
			float ratio = heightRatio / widthRatio;
			float currentRatio = newHeight / newWidth;
			
			if (currentRatio > ratio)
			{
				newHeight = newWidth * ratio;
			}
			else
			{
				newWidth = newHeight / ratio;
			}
			
			bitmap = cropCenter(bitmap, (int)newWidth, (int)newHeight);		
			
			return bitmap;
		} catch (OutOfMemoryError e)
		{
			//out of memory detected, return null
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Like loadBitmap, but it applies the caller's rotate angle instead of EXIF.
	 */
	public synchronized static Bitmap loadBitmapRotated(String filepath, int size, int rotate) {

		Bitmap bitmap = null;

		try {
			File file = new File(filepath);
			
			if (!file.exists()) return null;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(filepath, options);
			
			if (size > 0)
			{
				options.inSampleSize = 1;
				
				while (options.outHeight > size * options.inSampleSize && options.outWidth > size * options.inSampleSize) // fit to correct size
				{
					options.inSampleSize++;
				}
			}
	
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inDither = true;
			
			// On OutOfMemoryError the sample size is doubled and decoding retried, twice at most.
			// An error on the third try reaches the outer catch and the method returns null.
			try{
				bitmap = BitmapFactory.decodeFile(filepath, options);
			}catch(OutOfMemoryError e)
			{
				e.printStackTrace();
				options.inSampleSize *= 2;
				
				try{
					bitmap = BitmapFactory.decodeFile(filepath, options);
				}catch(OutOfMemoryError e2)
				{
					e2.printStackTrace();
					options.inSampleSize *= 2;
					
					bitmap = BitmapFactory.decodeFile(filepath, options);
				}
			}
			if (bitmap == null) return null;
			return rotateBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true), rotate);
		} catch (OutOfMemoryError e)
		{
			//out of memory detected, return null
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Decodes with sampling, applies the given rotation, then center-crops to the ratio as
	 * loadBitmapCropped does. This method allows only one retry at double sample size after
	 * OutOfMemoryError.
	 */
	public synchronized static Bitmap loadBitmapAspect(String filepath, int size, int rotate, float widthRatio, float heightRatio) {

		Bitmap bitmap = null;

		try {
			File file = new File(filepath);
			
			if (!file.exists()) return null;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(filepath, options);
			
			if (size > 0)
			{
				options.inSampleSize = 1;
				
				while (options.outHeight > size * options.inSampleSize && options.outWidth > size * options.inSampleSize) // fit to correct size
				{
					options.inSampleSize++;
				}
			}
	
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inDither = true;
			
			try{
				bitmap = BitmapFactory.decodeFile(filepath, options);
			}catch(OutOfMemoryError e)
			{
				options.inSampleSize *= 2;
				bitmap = BitmapFactory.decodeFile(filepath, options);
			}
			
			bitmap = rotateBitmap(bitmap, rotate);
			// Checked after rotation because rotateBitmap returns null for a null decode.
			if (bitmap == null) return null;
			
			//crop center to widthRatio:heightRatio
			float newWidth, newHeight;
			newWidth = bitmap.getWidth();
			newHeight = bitmap.getHeight();
			
			float ratio = heightRatio / widthRatio;
			float currentRatio = newHeight / newWidth;
			
			if (currentRatio > ratio)
			{
				newHeight = newWidth * ratio;
			}
			else
			{
				newWidth = newHeight / ratio;
			}
			
			bitmap = cropCenter(bitmap, (int)newWidth, (int)newHeight);		
			
			return bitmap;
		} catch (OutOfMemoryError e)
		{
			//out of memory detected, return null
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Applies the same bounds-then-sample decoding to a resource. It does no rotation or copy, and
	 * returns null on OutOfMemoryError.
	 */
	public synchronized static Bitmap loadResourceBitmap(Context context, int resourceId, int size)
	{
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeResource(context.getResources(), resourceId, options);
			
			if (size > 0)
			{
				options.inSampleSize = 1;
				
				while (options.outHeight > size * options.inSampleSize && options.outWidth > size * options.inSampleSize) // fit to correct size
				{
					options.inSampleSize++;
				}
			}
	
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inDither = true;
			
			return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
		} catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	// ---- small helpers the screens call ----

	/** Downloads url into folder + fileName; returns the failure text, or null on success. */
	public static String downloadFile(String folder, String fileName, String url) {
		// The names are joined directly, so folder must end with a separator.
		return downloadFile(url, folder + fileName);
	}

	/**
	 * True if a file or directory exists at the path.
	 */
	public static boolean fileExists(String path) { return new File(path).exists(); }

	/** A stream of the URL, or null when it cannot be opened. */
	public static InputStream openStream(String url) {
		try {
			return openUrlStream(url);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Form-encodes in UTF-8, so spaces become "+": "a b&c" gives "a+b%26c". Because UTF-8 is
	 * always supported, the fallback to the raw value is not expected to run.
	 */
	public static String encodeValue(String value) {
		try {
			return java.net.URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return value;
		}
	}

	/** Writes a base64 image (optionally a data: URL) to path. */
	public static void saveImage(String base64, String path) {
		// For a data: URL, only the text after the first comma is decoded.
		String data = base64.startsWith("data:") ? base64.substring(base64.indexOf(',') + 1) : base64;
		// Base64.decode throws IllegalArgumentException on malformed input, and it is not caught
		// here.
		byte[] bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(bytes);
			} finally {
				// Closed in finally, so the file handle is released even when the write fails.
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
