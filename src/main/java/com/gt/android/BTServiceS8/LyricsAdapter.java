/*
 * Lists lyric lines and colors one highlighted row, chosen either by index or by matching a
 * playback time against the lines' time stamps. The adapter holds the caller's list, so add,
 * insert and remove edit it in place and then notify the view. highlightForTime only works when
 * sync was enabled in the constructor, and it goes through setHighlight to move the highlight.
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LyricsAdapter extends ArrayAdapter<LyricLine> {
	private ArrayList<LyricLine> lines;
	private final LayoutInflater inflater;
	private boolean syncEnabled;
	private int highlightIndex;
	
	public LyricsAdapter(Context context, int textViewResourceId, ArrayList<LyricLine> objects, boolean sync) {
		super(context, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
		// -1 means no row is highlighted.
		highlightIndex = - 1;
		syncEnabled = false;
		lines = objects;
		syncEnabled = sync;
	}
	
	public void add(LyricLine line) {
		lines.add(line);
		notifyDataSetChanged();
	}
	
	public void insert(LyricLine line, int index) {
		lines.add(index, line);
		notifyDataSetChanged();
	}
	
	public void remove(LyricLine line) {
		lines.remove(line);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns true only when a valid index moves the highlight to a different row; an out-of-range
	 * index leaves the old highlight in place.
	 */
	public boolean setHighlight(int index) {
		if (lines == null)
			return false;
		if (index < 0 || index >= lines.size())
			return false;
		
		int prevIndex = highlightIndex;
		highlightIndex = index;
		
		if(prevIndex != index) {
			notifyDataSetChanged();
			return true;
		} else {
			return false;
		}
	}
	
	public boolean highlightForTime(long time) {
		if (!syncEnabled)
			return false;
		
		if (lines == null || lines.size() == 0)
			return false;
		
		// Past the first second, 300 ms is added so a line lights slightly early; dividing by 10
		// turns milliseconds into the hundredths used by LyricLine.time. Example: 12000 ms becomes
		// 12300, then 1230, matching the line whose time is at most 1230 and whose successor's
		// time is above it.
		if (time > 1000)
			time += 300;
		int search = (int)time / 10;

		for (int i = 0; i < lines.size(); i++) {
			LyricLine line = lines.get(i);
			LyricLine nextLine = null;
			if (i + 1 != lines.size())
				nextLine = lines.get(i + 1);
			
			if ((search >= line.time && nextLine != null
					&& search < nextLine.time)
					|| (search > line.time && nextLine == null)) {
				// A line stamped 0 only takes the highlight when it is the first line.
				if (i == 0 || line.time != 0) {
					return setHighlight(i);
				}
			}
		}
		
		return false;
	}
	
	public int getHighlightIndex() {
		return highlightIndex;
	}

	@Override
	public int getCount() {
		return lines.size();
	}

	@Override
	public LyricLine getItem(int position) {
		return lines.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextViewHolder holder;
		View rowView = convertView;
		TextView textView;
		int color;
		
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.lyrics_row, parent, false);
			holder = new TextViewHolder();
			TextView tvTime = (TextView)rowView.findViewById(R.id.tvTime);
			holder.textView = (TextView)rowView.findViewById(R.id.tvText);
			rowView.setTag(holder);
		} else {
			holder = (TextViewHolder) convertView.getTag();
		}
		
		LyricLine item = getItem(position);
		holder.textView.setText(item.getText());
		
		// The highlighted row uses the theme orange; every other row is reset to light grey, so
		// recycled rows lose an old highlight.
		if(highlightIndex == position) {
			textView = holder.textView;
			color = getContext().getResources().getColor(R.color.ThemeOrange);
		}
		else {
			textView = holder.textView;
			color = Color.LTGRAY;
		}
		textView.setTextColor(color);
		
		return rowView;
	}
}
