/*
 * Serializable description of one calendar theme, keyed by its category and package name. From
 * these it derives the local XML folder, a fixed download folder for the bundled XML, and the
 * background folder.
 */
package app.model;

import android.content.Context;

import java.io.Serializable;

import androidx.fragment.app.ImageHelper;
import app.render.AppUtils;
import app.render.StoragePaths;

public class CalendarTheme implements Serializable {
	public int mode = 1;
	public String label = "";
	public String category = "";
	public String themeName = "";
	public String packageName = "";
	public String thumbPath = "";
	public String previewPath = "";
	public String iconPath = "";
	public String description = "";
	public String displayName = "";
	public int sortOrder = 0;

	/**
	 * Example: category "desk" and package "p" give calendarPath + "desk/p/xml/". Nothing checks
	 * that the folder exists.
	 */
	public String getXmlPath() {
		String path = "";
		path = StoragePaths.calendarPath + category + "/" + packageName + "/";
		path = path + "xml/";
		return path;
	}

	public String getXmlUrl(Context context) {
		String path = "";
		// Only the exact category "desk" counts as desk. Any other value, including "", takes the
		// mini branch.
		boolean isCalendarDesk = category.equals("desk") ? true : false;
		// the server URL is looked up, but the bundled theme XML always comes from a fixed location
		AppUtils.getServerUrl(context);
		if (isCalendarDesk) {
			path = "https://app100.server.example//download/calendar/desk/animal/xml/";
		} else {
			path = "https://app100.server.example//download/calendar/mini/simple/xml/";
		}
		return path;
	}

	public String getBgPath() {
		return ImageHelper.concat(new StringBuilder(),
				StoragePaths.calendarPath, "bg/");
	}

	/**
	 * True only for desk with sd_app_animal, or non-desk with mn_app_simple, using the same desk
	 * test as getXmlUrl.
	 */
	public boolean isBundledTheme() {
		if (category.equals("desk")) {
			if (packageName.equals("sd_app_animal"))
				return true;
		} else {
			if (packageName.equals("mn_app_simple"))
				return true;
		}
		return false;
	}

}
