/*
 * Holds the tab titles indexed by tab id and the default id order. LibraryActivity uses the tab id
 * both as TITLES index and as tag, so both arrays must stay at the eight ids 0 to 7 that shownTabs
 * accepts.
 */
package com.gt.android.BTServiceS8;

/**
 * The eight library tabs: their titles by tab id, and their default order.
 */
public class LibraryPagerAdapter {
	public static final int[] TITLES = { R.string.tab_playlists, R.string.tab_artists, R.string.tab_albums,
			R.string.tab_songs, R.string.tab_genres, R.string.tab_files, R.string.tab_album_artists,
			R.string.tab_composers };

	public static final int[] DEFAULT_ORDER = { 0, 1, 2, 3, 4, 5, 6, 7 };
}
