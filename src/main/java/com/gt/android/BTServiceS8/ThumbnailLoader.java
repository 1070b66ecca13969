package com.gt.android.BTServiceS8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

/**
 * Loads cover art: the picture embedded in an audio file, or the file itself when it is an image.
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

	public Bitmap load(MediaTrack track, int size) {
		return load(context, size, size, track.path);
	}

	/**
	 * Returns the picture scaled down by powers of two to no less than width x height, or null.
	 */
	public static Bitmap load(Context context, int width, int height, String source) {
		if (source == null)
			return null;
		byte[] art = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(source);
			art = retriever.getEmbeddedPicture();
		} catch (RuntimeException e) {
			// Not an audio file the retriever can read: try it as an image below.
		}
		try {
			retriever.release();
		} catch (Exception e) {
			// Nothing held.
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		if (art != null)
			BitmapFactory.decodeByteArray(art, 0, art.length, opts);
		else
			BitmapFactory.decodeFile(source, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;

		int sample = 1;
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		if (art != null)
			return BitmapFactory.decodeByteArray(art, 0, art.length, opts);
		return BitmapFactory.decodeFile(source, opts);
	}
}
