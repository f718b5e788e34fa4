package com.cyvodor.wizkidnewsongs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content view through setContentView(), titles the toolbar (the
 * window's action bar), hands the theme's colours to onToolbarSwatchReady, loads ads late through
 * onDelayedAdLoad and leads Up to the parent named by getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private static final NavigationHelper navigationHelper = new NavigationHelper();

	/**
	 * Finds the parent screen among the class names a screen gives.
	 */
	public static class NavigationHelper {

		/**
		 * True when one of the activity's parent classes exists. The style ("material") is the Up
		 * arrow of the toolbar, the only one there is.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style) {
			return getParentIntent(activity) != null;
		}

		/**
		 * An intent for the first existing class of getParentClassNamesArray(), or null.
		 */
		public Intent getParentIntent(AndromoActivity activity) {
			String[] classNames = activity.getParentClassNamesArray();
			if (classNames != null) {
				for (String className : classNames) {
					try {
						return new Intent(activity, Class.forName(className));
					} catch (ClassNotFoundException e) {
						// the next name is tried
					}
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			} else if (isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The toolbar's background and its text colour, once the screen has built its views.
		int highlight = -1;
		int style = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
		if (style != 0) {
			highlight = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, style));
		}
		onToolbarSwatchReady(ThemeAttributes.resolveColorAttr(this, R.attr.colorPrimary), highlight);

		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/**
	 * Sets the screen's layout; called from onCreate before anything is looked up.
	 */
	protected abstract void setContentView();

	/**
	 * The title reaches the toolbar through the activity's title.
	 */
	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * The end of a screen's onCreateOptionsMenu, after it inflated its own menu. Every screen
	 * passes false for addItems; the base has no items of its own.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				finish();
				return true;
			}
			Intent parent = navigationHelper.getParentIntent(this);
			if (parent != null) {
				parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(parent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * @param toolbarSwatch the toolbar's background colour, or -1
	 * @param toolbarHighlight the toolbar's text colour, or -1
	 */
	protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarHighlight) {
	}

	/**
	 * Called once the screen is shown; screens (re)load their ads here.
	 */
	public void onDelayedAdLoad() {
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A detail screen goes Up by closing itself.
	 */
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return null;
	}

	/**
	 * True when the screen colours the window itself (none does: the theme colours it).
	 */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
