package com.gt.android.BTServiceS8;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A panel that slides over the screen.
 */
public class SlidingView extends FrameLayout {

	public SlidingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Told when the panel is fully expanded (true) or no longer (false).
	 */
	public interface SlidingPanelListener {
		void onSlideFullyExpanded(boolean expanded);
	}
}
