/*
 * Feeds the drag-to-reorder list of library tabs. Each row's title comes from
 * LibraryPagerAdapter.TITLES at the tab index stored in order, and the row id is that index, so
 * ids follow tabs as rows move. The count is fixed at 8, so setOrder must supply an array of at
 * least 8 entries before the list draws.
 */
package com.gt.android.BTServiceS8;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * This adapter lists the library tabs in a user-defined order
 */
public class TabOrderAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    private int[] order;

    public TabOrderAdapter(final TabOrderActivity activity) {
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOrder(final int[] order) {
        this.order = order;
        notifyDataSetChanged();
    }

    public int[] getOrder() {
        return order;
    }

    @Override
    public int getCount() {
        // Fixed, not taken from order.length.
        return 8;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return order[position];
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DraggableRow view;
        if (convertView == null) {
            // Only newly inflated rows get setupLayout(1); recycled rows are reused as they are.
            view = (DraggableRow)inflater.inflate(R.layout.draggable_row, null);
            view.setupLayout(1);
        } else {
            view = (DraggableRow)convertView;
        }
        view.getTextView().setText(LibraryPagerAdapter.TITLES[order[position]]);
        return view;
    }
}
