/*
 * Shows the music library as tabs, one ListView per visible tab, and turns a click into a
 * QueryRequest for PlaybackService. The visible tabs and their order come from the "tab_order"
 * setting, decoded in shownTabs and reloaded in onResume when it has changed. createTabContent
 * builds each tab's list from a media store query; every cursor it opens is kept in cursors and
 * closed only in onDestroy, so the lists stay backed while the activity lives. After queuing a
 * choice the activity finishes.
 */
package com.gt.android.BTServiceS8;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The music library. Its tabs are LibraryPagerAdapter's, in the order and with the on/off state
 * TabOrderActivity saves ("tab_order"); the menu opens TabOrderActivity. A chosen item is loaded
 * into the play queue through a QueryRequest and plays: a song starts the list of songs there, a
 * playlist, artist, album, genre, folder, album artist or composer plays its songs. The
 * now-playing bar opens TrackPlayerActivity.
 */
public class LibraryActivity extends BasePlaybackActivity implements TabHost.TabContentFactory,
		AdapterView.OnItemClickListener {
	/**
	 * Songs and the song tab share SELECTION and SORT with onItemClick's tab 3 request, so a row
	 * position in the list is the same row in the queued query while the media store stays
	 * unchanged.
	 */
	private static final Uri SONGS = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	private static final String SELECTION = MediaStore.Audio.AudioColumns.IS_MUSIC + "!=0";
	private static final String SORT = MediaStore.Audio.AudioColumns.TITLE;
	private static final int MENU_TABS = 2;

	/**
	 * By tab id: the column whose values the tab lists. The playlists (0) and songs (3) tabs
	 * list rows instead.
	 */
	private static final String[] GROUPS = { null, MediaStore.Audio.AudioColumns.ARTIST,
			MediaStore.Audio.AudioColumns.ALBUM, null, MediaStore.Audio.AudioColumns.GENRE,
			MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.ALBUM_ARTIST,
			MediaStore.Audio.AudioColumns.COMPOSER };

	/**
	 * Every cursor opened by query, including those of tabs rebuilt by loadTabs, so that onDestroy
	 * can close them all.
	 */
	private final ArrayList<Cursor> cursors = new ArrayList<Cursor>();
	/**
	 * The "tab_order" value the tabs were last built from; onResume compares it with the saved
	 * one.
	 */
	private String tabOrder;
	private TabHost tabs;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(R.string.library);
		setContentView(R.layout.library);
		findViewById(R.id.now_playing).setOnClickListener(this);
		tabs = (TabHost) findViewById(android.R.id.tabhost);
		// setup must run before tabs are added, since loadTabs calls addTab right after.
		tabs.setup();
		loadTabs();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds only when the saved order differs, for example after TabOrderActivity changed
		// it, so returning from the player keeps the current lists.
		if (!tabOrder.equals(PlaybackService.getSettings(this).getString("tab_order", PrefDefaults.TAB_ORDER)))
			loadTabs();
	}

	private void loadTabs() {
		tabOrder = PlaybackService.getSettings(this).getString("tab_order", PrefDefaults.TAB_ORDER);
		// Clears the old tabs first; each addTab with this as content factory makes
		// createTabContent build a fresh list for that tab id.
		tabs.clearAllTabs();
		for (int id : shownTabs(tabOrder)) {
			// The tab tag is the tab id as text; createTabContent and onItemClick parse it back to
			// pick the query.
			tabs.addTab(tabs.newTabSpec(String.valueOf(id)).setIndicator(getString(LibraryPagerAdapter.TITLES[id]))
					.setContent(this));
		}
	}

	/**
	 * The ids of the tabs that are on, in order. The coding is TabOrderActivity's: id + 128 for
	 * a tab that is on, 127 - id for one that is off. A bad value gives the default.
	 */
	private static ArrayList<Integer> shownTabs(String order) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// Any length other than eight falls back to the default order.
		if (order.length() != 8)
			return shownTabs(PrefDefaults.TAB_ORDER);
		for (char c : order.toCharArray()) {
			// Example: id 3 switched on is stored as the char 131 and decodes to 131 - 128 = 3;
			// switched off it is 124 and decodes to 127 - 124 = 3. A char of 136 or more, or below
			// 120, decodes to 8 or above.
			int id = c < 128 ? 127 - c : c - 128;
			if (id >= 8)
				return shownTabs(PrefDefaults.TAB_ORDER);
			// An off tab is still checked for range but not added, so the result can hold fewer
			// than eight ids.
			if (c >= 128)
				ids.add(id);
		}
		return ids;
	}

	@Override
	public View createTabContent(String tag) {
		int tab = Integer.parseInt(tag);
		ListAdapter adapter;
		// Tab 0 lists playlists by name; its _ID column becomes the item id that onItemClick uses
		// to open the playlist's members.
		if (tab == 0) {
			adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
					query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Playlists._ID,
							MediaStore.Audio.Playlists.NAME }, null, MediaStore.Audio.Playlists.NAME),
					new String[] { MediaStore.Audio.Playlists.NAME }, new int[] { android.R.id.text1 }, 0);
		} else if (tab == 3) {
			// Tab 3 lists songs with title and artist in the two text lines of the built-in
			// two-line row.
			adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
					query(SONGS, MediaTrack.SONG_PROJECTION, SELECTION, SORT),
					new String[] { MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST },
					new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		} else {
			// The column's values, each once.
			ArrayList<String> values = new ArrayList<String>();
			// Sorting by the grouped column puts equal values next to each other, so comparing
			// with the last value added is enough to keep each value once; rows with a null value
			// are left out by the selection. Example: artists A, A, B give the list A, B.
			Cursor cursor = query(SONGS, new String[] { GROUPS[tab] }, SELECTION + " AND " + GROUPS[tab]
					+ " IS NOT NULL", GROUPS[tab]);
			// A null cursor leaves the list empty rather than failing.
			while (cursor != null && cursor.moveToNext()) {
				if (values.isEmpty() || !values.get(values.size() - 1).equals(cursor.getString(0)))
					values.add(cursor.getString(0));
			}
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values);
		}
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return list;
	}

	private Cursor query(Uri uri, String[] projection, String selection, String sort) {
		Cursor cursor = MediaUtils.queryAudio(getContentResolver(), uri, projection, selection, null, sort);
		// A null cursor is not kept, so onDestroy never meets one.
		if (cursor != null)
			cursors.add(cursor);
		return cursor;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a running service there is nowhere to queue the songs, so the click does
		// nothing.
		if (!PlaybackService.hasInstance())
			return;
		// The clicked list always belongs to the current tab, so its tag gives which request to
		// build.
		int tab = Integer.parseInt(tabs.getCurrentTabTag());
		QueryRequest request;
		if (tab == 0) {
			// Here id is the playlist's _ID from the tab 0 cursor; the members are queued in the
			// playlist's own play order.
			request = new QueryRequest(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
					MediaTrack.AUDIO_PROJECTION, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
		} else if (tab == 3) {
			request = new QueryRequest(SONGS, MediaTrack.SONG_PROJECTION, SELECTION, null, SORT);
			// Mode 3: replace the queue and start at cursor row loadData.
			request.loadMode = 3;
			// The clicked position is used as the starting row of the same song query that filled
			// the list.
			request.loadData = position;
		} else {
			// The item is the String value from the tab's ArrayAdapter; songs with that exact
			// value are queued, ordered by album, then track.
			request = new QueryRequest(SONGS, MediaTrack.SONG_PROJECTION, SELECTION + " AND " + GROUPS[tab] + "=?",
					new String[] { (String) parent.getItemAtPosition(position) },
					MediaStore.Audio.AudioColumns.ALBUM + "," + MediaStore.Audio.AudioColumns.TRACK);
		}
		PlaybackService.get(this).addSongs(request);
		// The activity closes once the songs are queued, since addSongs has already started
		// playback.
		finish();
	}

	@Override
	protected void onSongChange(MediaTrack song) {
		super.onSongChange(song);
		TextView bar = (TextView) findViewById(R.id.now_playing);
		// With no song the bar is hidden, so it cannot open an empty player.
		bar.setVisibility(song != null ? View.VISIBLE : View.GONE);
		bar.setText(song != null ? song.title + " - " + song.artistName : null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.now_playing)
			startActivity(new Intent(this, TrackPlayerActivity.class));
		else
			super.onClick(v);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_TABS, 0, R.string.tabs);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_TABS) {
			startActivity(new Intent(this, TabOrderActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Closes every cursor opened for any tab, including those of tabs cleared by a reload.
		for (Cursor cursor : cursors)
			cursor.close();
		super.onDestroy();
	}
}
