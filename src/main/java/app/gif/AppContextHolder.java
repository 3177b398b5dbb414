/*
 * Holds one application-wide Context in a public static field.
 */
package app.gif;

import android.annotation.SuppressLint;
import android.content.Context;

public class AppContextHolder {
	@SuppressLint("StaticFieldLeak")
	public static Context appContext;
}
