/*
 * Looks up values in a context's theme. Resource ids come through Theme.resolveAttribute, and
 * colours come through a one-entry styled-attribute array; each lookup has a fallback for when the
 * theme holds no value.
 */
package com.cyvodor.wizkidnewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeAttributes {

	private ThemeAttributes() {
	}

	/**
	 * The resource id a theme attribute points at (such as R.attr.toolbar_theme), or 0.
	 */
	public static int getThemeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, attribute references are followed to the final resource, so
		// resourceId is that resource's id; an attribute the theme lacks gives 0.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int style) {
		// The wrapper layers the given style over the context's theme for views built through it,
		// and leaves the passed context's own theme as it was.
		return new ContextThemeWrapper(context, style);
	}

	/**
	 * The colour a theme attribute holds (such as R.attr.colorPrimary), or -1.
	 */
	public static int resolveColorAttr(Context context, int attr) {
		return readColor(context, attr, -1);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getTextColor(Context context) {
		return readColor(context, android.R.attr.textColorPrimary, -1);
	}

	/**
	 * The theme's secondary text colour, or the given colour when the theme has none.
	 */
	public static int getSecondaryTextColor(Context context, int defaultColor) {
		return readColor(context, android.R.attr.textColorSecondary, defaultColor);
	}

	private static int readColor(Context context, int attr, int defaultColor) {
		// The array has one element, so index 0 is the requested attribute. Recycling in finally
		// returns the TypedArray even when getColor throws.
		TypedArray attributes = context.obtainStyledAttributes(new int[] { attr });
		try {
			return attributes.getColor(0, defaultColor);
		} finally {
			attributes.recycle();
		}
	}
}
