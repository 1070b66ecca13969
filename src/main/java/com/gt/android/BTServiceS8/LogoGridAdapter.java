/*
 * Feeds LogoActivity.PhotoItem objects into the dynamic grid, showing each item's image from its
 * URI and letting only items whose getUserPhoto() is true be selected. Each cell keeps a
 * LogoViewHolder in its tag, so a recycled cell only swaps its image in bind().
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gt.android.BTServiceS8.view.dynamicgrid.DynamicGridAdapter;

import java.util.List;

public class LogoGridAdapter extends DynamicGridAdapter {

	public LogoGridAdapter(Context context, List<?> items, int columnCount) {
		super(context, items, columnCount);
	}
	
	@Override
	public boolean isItemSelectable(int position)
	{
		// The cast requires every item to be a PhotoItem; any other type throws
		// ClassCastException.
		return ((LogoActivity.PhotoItem)getItem(position)).getUserPhoto();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LogoViewHolder holder;
		
		// Only a new cell is inflated and given a holder; a recycled cell reuses the holder stored
		// in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_logo, null);
			holder = new LogoViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (LogoViewHolder)convertView.getTag();
		}
		
		holder.bind((LogoActivity.PhotoItem)getItem(position));
		return convertView;
	}
	
	private class LogoViewHolder {
		private ImageView imageView;
		
		private LogoViewHolder(View view)
		{
			imageView = (ImageView)view.findViewById(R.id.item_img);
		}
		
		void bind(LogoActivity.PhotoItem item)
		{
			imageView.setImageURI(item.getUri());
		}
	}
}
