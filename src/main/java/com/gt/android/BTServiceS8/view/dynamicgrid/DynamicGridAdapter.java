/*
 * Holds the grid's items in a list and gives each a long id from a counter when it enters, kept in
 * a map keyed by the item. Moving an item changes only list order, so its id follows it and
 * hasStableIds can report true. Every change except setLockedCount calls notifyDataSetChanged.
 */
package com.gt.android.BTServiceS8.view.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Backing list of a DynamicGridView. Each item keeps the id it got when added, so ids stay with
 * the items while they are moved. The last getLockedCount() items are fixed slots that the user
 * cannot drag.
 */
public abstract class DynamicGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<Object> items = new ArrayList<Object>();
    /**
     * Ids are keyed by the item's equals and hashCode, so equal items share one map entry, holding
     * the id of the last one put.
     */
    private final HashMap<Object, Long> ids = new HashMap<Object, Long>();
    private final int columnCount;
    private long nextId = 0;
    private int lockedCount = 0;

    protected DynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
        for (Object item : items) {
            this.items.add(item);
            ids.put(item, nextId++);
        }
    }

    public Context getContext() {
        return context;
    }

    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is looked up by item, not by position, so it moves with the item.
        return ids.get(items.get(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Whether the item at this position may be dragged or be a drop target.
     */
    public boolean isItemSelectable(int position) {
        return true;
    }

    public void addItem(Object item) {
        items.add(item);
        ids.put(item, nextId++);
        notifyDataSetChanged();
    }

    public void removeItem(Object item) {
        items.remove(item);
        ids.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Puts the item at this position, shifting the later ones back. Callers remove the item it
     * replaces first.
     */
    public void replaceItem(int position, Object item) {
        items.add(position, item);
        // The inserted item gets a fresh id even if it was listed before.
        ids.put(item, nextId++);
        notifyDataSetChanged();
    }

    public int getLockedCount() {
        return lockedCount;
    }

    public void setLockedCount(int lockedCount) {
        this.lockedCount = lockedCount;
    }

    /**
     * Moves the item at "from" to "to"; the items between shift by one.
     */
    public void reorderItems(int from, int to) {
        // Removing first shifts the later items up, so "to" indexes the list without the moved
        // item. For example, moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }
}
