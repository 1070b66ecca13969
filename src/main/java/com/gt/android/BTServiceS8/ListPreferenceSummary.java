/*
 * A list preference whose summary always shows the label of the current choice, refreshed each
 * time its dialog closes.
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceSummary extends ListPreference {
	public ListPreferenceSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	 
	/**
	 * Description에 ListPreference의 현재 선택된 이름을 표시한다.
	 * @return 현재 ListPreference의 선택된 이름
	 */
	@Override
	public CharSequence getSummary() {
		// getEntry returns null when no value is set, so no summary is shown then.
		return this.getEntry();
	}
	 
	@Override
	protected void onDialogClosed (boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		notifyChanged();	
	}
}
