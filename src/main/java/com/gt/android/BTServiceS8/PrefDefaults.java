package com.gt.android.BTServiceS8;

/**
 * Default values of the settings.
 */
public class PrefDefaults {
	/**
	 * "tab_order": LibraryPagerAdapter.DEFAULT_ORDER with every tab on (tab id + 128 per char).
	 */
	public static final String TAB_ORDER = "\u0080\u0081\u0082\u0083\u0084\u0085\u0086\u0087";
}
