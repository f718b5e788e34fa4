/*
 * Both static calls ignore their arguments and return at once.
 */
package com.cyvodor.wizkidnewsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: it shows no ad. The screens call it where
 * the original loaded a content ad into their contentAdLayout.
 */
public final class AdManager {

	private AdManager() {
	}

	/**
	 * Would load a content ad into the layout; shows none.
	 */
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Would refresh the ad when a screen comes back; does nothing.
	 */
	public static void refresh() {
	}
}
