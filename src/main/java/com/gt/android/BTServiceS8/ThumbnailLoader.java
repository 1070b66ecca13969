/*
 * Finds cover art for a track, trying the media store's album art URI first and the track's own
 * file second. For a file path, the picture embedded in the audio tags is decoded if there is one;
 * otherwise the file itself is decoded as an image. Content URIs are read through the content
 * resolver. Every source is decoded twice: once for bounds only, then for pixels at a power-of-two
 * sample size.
 */
package com.gt.android.BTServiceS8;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads cover art: an album's art from the media store, the picture embedded in an audio file, or
 * the file itself when it is an image.
 */
public class ThumbnailLoader {
	/**
	 * 0 turns cover loading off.
	 */
	public static int mode = 1;

	private final Context context;

	public ThumbnailLoader(Context context) {
		this.context = context;
	}

	/**
	 * The track's album art from the media store, else the picture in its file.
	 */
	public Bitmap load(MediaTrack track, int size) {
		Bitmap art = load(context, size, size, ContentUris.withAppendedId(
				Uri.parse("content://media/external/audio/albumart"), track.albumId).toString());
		// Missing or unreadable album art comes back as null, which sends the load on to
		// track.path.
		return art != null ? art : load(context, size, size, track.path);
	}

	/**
	 * Returns the picture scaled down by powers of two to no less than width x height, or null.
	 * The source is a file path or a content: URI.
	 */
	public static Bitmap load(Context context, int width, int height, String source) {
		if (source == null)
			return null;
		byte[] art = source.startsWith("content:") ? null : embeddedPicture(source);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decode(context, source, art, opts);
		// Non-positive bounds mean the data did not decode as an image, so no pixel decode is
		// tried.
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;

		int sample = 1;
		// Example: a 1000x800 source for 200x200 gives sample 4 (250x200). Sample 8 would give
		// 125x100, below the target.
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return decode(context, source, art, opts);
	}

	private static byte[] embeddedPicture(String path) {
		byte[] art = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			art = retriever.getEmbeddedPicture();
		} catch (RuntimeException e) {
			// Not an audio file the retriever can read: it is tried as an image.
		}
		try {
			retriever.release();
		} catch (Exception e) {
			// Nothing held.
		}
		return art;
	}

	private static Bitmap decode(Context context, String source, byte[] art, BitmapFactory.Options opts) {
		if (art != null)
			return BitmapFactory.decodeByteArray(art, 0, art.length, opts);
		if (!source.startsWith("content:"))
			return BitmapFactory.decodeFile(source, opts);
		try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(source))) {
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (IOException | RuntimeException e) {
			// No art there.
			return null;
		}
	}
}
