/*
 * Static helpers for querying the media store and shuffling queues. All queries go through query,
 * which passes the arguments to the given ContentResolver unchanged; queryByFilter instead uses
 * the resolver stored by init, so init must have run first, as PlaybackService.onCreate does. One
 * Random is shared by the random pick and both shuffle modes.
 */
package com.gt.android.BTServiceS8;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Media store queries and queue shuffling.
 */
public class MediaUtils {
	/**
	 * One generator shared by every call instead of a new seed each time.
	 */
	private static final Random random = new Random();

	/**
	 * Resolver for queryByFilter, which gets none from its caller. Set by init.
	 */
	private static ContentResolver filterResolver;

	public static void init(Context context) {
		// The application context is kept, so the static field ties no activity to the class.
		filterResolver = context.getApplicationContext().getContentResolver();
	}

	public static Cursor query(ContentResolver resolver, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	public static Cursor queryAudio(ContentResolver resolver, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return query(resolver, uri, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Songs whose title, album or artist contains the filter.
	 */
	public static Cursor queryByFilter(String filter) {
		// The filter is wrapped in % on both sides and bound as an argument, so "ab" matches any
		// title, album or artist containing "ab".
		String like = "%" + filter + "%";
		return query(filterResolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaTrack.SONG_PROJECTION,
				MediaStore.Audio.AudioColumns.IS_MUSIC + "!=0 AND (" + MediaStore.Audio.AudioColumns.TITLE
						+ " LIKE ? OR " + MediaStore.Audio.AudioColumns.ALBUM + " LIKE ? OR "
						+ MediaStore.Audio.AudioColumns.ARTIST + " LIKE ?)",
				new String[] { like, like, like }, MediaStore.Audio.AudioColumns.TITLE);
	}

	/**
	 * A random song, marked (flag 1) as picked at random; null when there is none.
	 */
	public static MediaTrack pickRandomTrack(ContentResolver resolver) {
		Cursor cursor = query(resolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaTrack.SONG_PROJECTION,
				MediaStore.Audio.AudioColumns.IS_MUSIC + "!=0", null, null);
		if (cursor == null)
			return null;
		MediaTrack track = null;
		int count = cursor.getCount();
		// With count 0 nextInt is never called and null is returned; otherwise any index
		// 0..count-1 is equally likely.
		if (count > 0 && cursor.moveToPosition(random.nextInt(count))) {
			track = new MediaTrack(-1, 1);
			track.readFromCursor(cursor);
		}
		cursor.close();
		return track;
	}

	/**
	 * Shuffles the tracks in place. With albumShuffle the albums are shuffled and each album
	 * keeps its track order.
	 */
	public static void shuffle(List<MediaTrack> list, boolean albumShuffle) {
		if (!albumShuffle) {
			Collections.shuffle(list, random);
			return;
		}
		// The caller's list is sorted in a copy, so the groups can be built while the original is
		// overwritten afterwards.
		ArrayList<MediaTrack> sorted = new ArrayList<>(list);
		Collections.sort(sorted);
		ArrayList<List<MediaTrack>> albums = new ArrayList<>();
		int start = 0;
		// Cuts the sorted copy into runs of equal albumId; i reaches size to close the last run.
		// Example: ids 5, 5, 7 give runs [0,2) and [2,3). An empty list gives no runs and leaves
		// the list unchanged.
		for (int i = 1; i <= sorted.size(); i++) {
			if (i == sorted.size() || sorted.get(i).albumId != sorted.get(start).albumId) {
				albums.add(sorted.subList(start, i));
				start = i;
			}
		}
		Collections.shuffle(albums, random);
		int i = 0;
		for (List<MediaTrack> album : albums) {
			for (MediaTrack track : album) {
				// Writes the shuffled runs back into the caller's list position by position, so
				// the list keeps its size and must support set.
				list.set(i++, track);
			}
		}
	}
}
