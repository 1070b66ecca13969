package com.gt.android.BTServiceS8;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The music library: every song on the device, by title. Picking one plays the list from it.
 */
public class LibraryActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final String SELECTION = MediaStore.Audio.AudioColumns.IS_MUSIC + "!=0";
	private static final String SORT = MediaStore.Audio.AudioColumns.TITLE;

	private Cursor cursor;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(R.string.library);
		setContentView(R.layout.library);
		// Started now so that it runs by the time a song is picked.
		startService(new Intent(this, PlaybackService.class));

		cursor = MediaUtils.queryAudio(getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaTrack.SONG_PROJECTION, SELECTION, null, SORT);
		ListView list = (ListView) findViewById(R.id.library_list);
		list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
				new String[] { MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!PlaybackService.hasInstance())
			return;
		QueryRequest request = new QueryRequest(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaTrack.SONG_PROJECTION, SELECTION, null, SORT);
		// Mode 3: replace the queue and start at cursor row loadTime.
		request.loadFlags = 3;
		request.loadTime = position;
		PlaybackService.get(this).addSongs(request);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (cursor != null)
			cursor.close();
		super.onDestroy();
	}
}
