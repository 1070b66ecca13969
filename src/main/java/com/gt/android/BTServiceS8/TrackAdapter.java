/*
 * Renders MediaTrack entries as DraggableRow views showing the title over a grey "album, artist"
 * line plus a cover, and marks the row at highlightIndex. setHighlight only stores the index, so
 * visible rows change only when the list is redrawn.
 */
package com.gt.android.BTServiceS8;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class TrackAdapter extends ArrayAdapter<MediaTrack> {
	private int layoutResId;
	private Context context;
	private int highlightIndex;
	
	public TrackAdapter(Context context, int resource) {
		super(context, resource);
		
		this.layoutResId = resource;
		this.context = context;
		highlightIndex = -1;
	}
	
	public void setHighlight(int index) {
		highlightIndex = index;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DraggableRow dragView;
		
		if(convertView != null) {
			dragView = (DraggableRow)convertView;
		} else {
			// The context must be an Activity, since its layout inflater is used.
			LayoutInflater inflater = ((Activity)
					context).getLayoutInflater();
			dragView = (DraggableRow)inflater.inflate(layoutResId, parent, false);
			// Layout setup runs only for newly inflated rows; recycled rows keep it.
			dragView.setupLayout(2);
		}
		MediaTrack track = getItem(position);
		if(track != null) {
			SpannableStringBuilder str = new SpannableStringBuilder(track.title);
			str.append('\n');
			str.append(track.albumName + ", " + track.artistName);
			// The grey span starts after the title and the newline: for the title "Song" (length
			// 4) it covers index 5 to the end.
			str.setSpan(new ForegroundColorSpan(0xFF888888), track.title.length() + 1,
					str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			dragView.getTextView().setText(str);
			dragView.getCoverView().loadCover(
					1, track.albumId, null);
		}
		
		// Set on every bind so a recycled row does not keep a stale mark.
		dragView.setPrivateMarkVisible(position == highlightIndex);
		return dragView;
	}
}
