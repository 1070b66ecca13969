/*
 * A list row showing a checkbox, text, a private marker, a drag handle and a cover view, reporting
 * its checked state through Checkable so list choice handling can drive it. Child views are looked
 * up in onFinishInflate, so the setters and setupLayout work only after the row is inflated.
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DraggableRow extends LinearLayout implements Checkable {
	private CheckedTextView checkBox;
	private TextView textView;
	private View privateMark;
	private ImageView dragHandle;
	private LazyCoverView coverView;

	/**
	 * Stored apart from the checkbox; setChecked updates both, while isChecked reads only this
	 * flag.
	 */
	private boolean checked;
	/**
	 * Set by the first setupLayout call for any mode, including modes other than 1 and 2, which
	 * leave visibilities as inflated.
	 */
	private boolean layoutDone;

	public DraggableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * INVISIBLE rather than GONE keeps the marker's space, so row contents do not shift.
	 */
	public void setPrivateMarkVisible(boolean enabled) {
		privateMark.setVisibility(enabled ? VISIBLE : INVISIBLE);
	}

	public void setDragHandleVisible(boolean enabled) {
		dragHandle.setVisibility(enabled ? VISIBLE : INVISIBLE);
	}

	public LazyCoverView getCoverView() {
		return coverView;
	}

	public TextView getTextView() {
		return textView;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override public void onFinishInflate() {
		checkBox = (CheckedTextView) findViewById(R.id.checkbox);
		textView = (TextView) findViewById(R.id.text);
		privateMark = findViewById(R.id.pmark);
		dragHandle = (ImageView) findViewById(R.id.dragger);
		coverView = (LazyCoverView) findViewById(R.id.cover);
		super.onFinishInflate();
	}

	@Override
	public void setChecked(boolean value) {
		checked = value;
		checkBox.setChecked(checked);
	}

	// Applied only once: mode 1 shows the checkbox, mode 2 the cover.
	public void setupLayout(int layoutMode) {
		if (layoutDone) {
			return;
		}

		switch (layoutMode) {
			case 1:
				checkBox.setVisibility(VISIBLE);
				setDragHandleVisible(true);
				break;
			case 2:
				coverView.setVisibility(VISIBLE);
				setDragHandleVisible(true);
				break;
		}
		layoutDone = true;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
