/*
 * Loads the current song's cover off the UI thread and shows it only if that song is still current
 * when loading ends. setup must run before setSong gets a non-null track, because the loader
 * handler comes from it. The song field is written in setSong and checked on the UI thread, so the
 * latest call always wins.
 */
package com.gt.android.BTServiceS8;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The cover of the current song on the main page. Covers are loaded on the looper given to setup
 * and shown on the activity's UI thread.
 */
public class CoverView extends ImageView {
	private Handler loader;
	private Activity activity;
	private int style;
	private MediaTrack song;

	public CoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param looper the thread covers are loaded on
	 * @param activity the activity that shows this view
	 * @param style 2 for the large cover, otherwise the small one
	 */
	public void setup(Looper looper, Activity activity, int style) {
		this.loader = new Handler(looper);
		this.activity = activity;
		this.style = style;
	}

	/**
	 * Shows the cover of the song, or none for null.
	 */
	public void setSong(final MediaTrack track) {
		// Stored before posting, so the check on the UI thread can discard the cover of a song
		// replaced meanwhile.
		song = track;
		if (track == null) {
			// Cleared at once. A load still running for the old song then finds song != track, and
			// its cover is dropped.
			setImageDrawable(null);
			return;
		}
		loader.post(new Runnable() {
			@Override
			public void run() {
				final Bitmap cover = style == 2 ? track.getThumbnail(activity) : track.getSmallThumbnail(activity);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A newer song may have been set meanwhile.
						if (song == track)
							setImageBitmap(cover);
					}
				});
			}
		});
	}
}
