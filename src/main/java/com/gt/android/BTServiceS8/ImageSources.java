/*
 * Turns an artist, album or song id, or a file path, into the first matching music track, used as
 * the source for a cover image. Both entry points build a one-argument selection and share
 * firstTrack, which runs the audio query ordered by track number and reads only the first row.
 */
package com.gt.android.BTServiceS8;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Finds the image source of a cover: the first track of the artist (type 0), album (type 1) or
 * the track itself (other types) with the given id, or the track stored at a path.
 */
public class ImageSources {

	public static ImageSource fromId(ContentResolver resolver, int type, long id) {
		final String column;
		if (type == 0) {
			column = MediaStore.Audio.AudioColumns.ARTIST_ID;
		} else if (type == 1) {
			column = MediaStore.Audio.AudioColumns.ALBUM_ID;
		} else {
			column = MediaStore.Audio.Media._ID;
		}
		// Example: type 1 with id 42 selects rows where the album id column equals "42", so the
		// cover comes from the album's lowest-numbered track.
		return firstTrack(resolver, column + "=?", String.valueOf(id));
	}

	public static ImageSource fromSource(ContentResolver resolver, int type, String source) {
		// A null path returns null without querying.
		if (source == null)
			return null;
		return firstTrack(resolver, MediaStore.Audio.AudioColumns.DATA + "=?", source);
	}

	/**
	 * Returns null both when the query yields no cursor and when it yields no rows; the cursor is
	 * always closed before returning once it exists.
	 */
	private static MediaTrack firstTrack(ContentResolver resolver, String selection, String arg) {
		Cursor cursor = MediaUtils.queryAudio(resolver, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaTrack.SONG_PROJECTION, selection, new String[] { arg }, MediaStore.Audio.AudioColumns.TRACK);
		if (cursor == null)
			return null;
		MediaTrack track = null;
		if (cursor.moveToFirst()) {
			// The track is built with -1, then filled from the first row in the order
			// SONG_PROJECTION defines.
			track = new MediaTrack(-1);
			track.readFromCursor(cursor);
		}
		cursor.close();
		return track;
	}
}
