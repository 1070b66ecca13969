/*
 * Makes a vertical LinearLayout act as a collapsible panel. After inflation, the first child
 * becomes the click handle and the panel starts collapsed. Each tap flips expanded and the
 * visibility of every later child. The hosting Context hears the new state only when it implements
 * SlidingPanelListener.
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A panel that slides over the screen. Its first child is the handle: a tap on it expands the
 * panel (the other children show) or collapses it (they hide). The activity that hosts the panel
 * is told when it is a SlidingPanelListener.
 */
public class SlidingView extends LinearLayout implements View.OnClickListener {
	private boolean expanded;

	public SlidingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(0).setOnClickListener(this);
		show(false);
	}

	@Override
	public void onClick(View handle) {
		show(!expanded);
		if (getContext() instanceof SlidingPanelListener)
			((SlidingPanelListener) getContext()).onSlideFullyExpanded(expanded);
	}

	private void show(boolean expand) {
		expanded = expand;
		// Children from index 1 on are set to GONE, so collapsing also frees their layout space.
		// The handle at index 0 is never hidden.
		for (int i = 1; i < getChildCount(); i++)
			getChildAt(i).setVisibility(expand ? VISIBLE : GONE);
	}

	/**
	 * Told when the panel is fully expanded (true) or no longer (false).
	 */
	public interface SlidingPanelListener {
		void onSlideFullyExpanded(boolean expanded);
	}
}
