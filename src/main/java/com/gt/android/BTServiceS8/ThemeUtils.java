/*
 * Hands a theme resource to an activity through Activity.setTheme.
 */
package com.gt.android.BTServiceS8;

import android.app.Activity;

/**
 * Theme helpers for activities.
 */
public class ThemeUtils {
	/**
	 * Sets the activity's theme; call before its views are made.
	 */
	public static void applyTheme(Activity activity, int theme) {
		activity.setTheme(theme);
	}
}
