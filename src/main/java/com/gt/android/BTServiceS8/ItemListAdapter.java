/*
 * Extends ListAdapter with operations to filter and select items, and to map rows to IndexedEntry
 * objects and to an Intent built from a view.
 */
package com.gt.android.BTServiceS8;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

public interface ItemListAdapter extends ListAdapter {
    void clear();

    int size();

    void filter(String filter);

    void setSelected(Object id);

    Object getSelected();

    IndexedEntry getItemById(long id);

    IndexedEntry getCurrent();

    Intent itemIntent(View view);
}
