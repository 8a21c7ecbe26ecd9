package com.mivorio.dev274283.app269762;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Applies the app's action bar colour and handles the action bar's home item.
 */
final class ThemeHelper {

	private static final int THEME_COLOR = 0xff1a4d80;

	private ThemeHelper() {
	}

	static int getThemeColor(Activity activity) {
		return THEME_COLOR;
	}

	static String getAppName(Context context, int themeColor) {
		return context.getString(R.string.app_name);
	}

	static void setDisplayHomeAsUp(ActionBar actionBar, boolean enabled) {
		actionBar.setDisplayHomeAsUpEnabled(enabled);
	}

	static void applyTheme(ActionBar actionBar, int themeColor) {
		actionBar.setBackgroundDrawable(new ColorDrawable(themeColor));
	}

	static void updateActionBar(ActionBar actionBar, int themeColor) {
		if (actionBar != null) {
			applyTheme(actionBar, themeColor);
		}
	}

	/**
	 * The home item closes the screen; other items are left to the caller.
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
