package com.cyvodor.wizkidnewsongs;

import android.content.Context;

/**
 * The app's name, for share texts.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/**
	 * The string resource id of the app's label (0 when the label is plain text).
	 */
	public static int getId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The app's name from the label id getId gave, or the package manager's label.
	 */
	public static String getAppName(Context context, int id) {
		if (id > 0) {
			return context.getString(id);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
