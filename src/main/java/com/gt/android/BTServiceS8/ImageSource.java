/*
 * A source that can produce a large and a small cover bitmap on request, each given a Context to
 * load with.
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Something a cover can be drawn from. MediaTrack is one.
 */
public interface ImageSource {
	Bitmap getThumbnail(Context context);

	Bitmap getSmallThumbnail(Context context);
}
