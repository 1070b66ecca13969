// Replaces com.baoyz.swipemenulistview.SwipeMenu (SwipeMenuListView library, not served by any
// registry): own code written from PresetActivity's calls.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The items shown behind one row, left to right. The view type is the adapter's type of the row.
 */
public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();
    private final int viewType;

    /**
     * Set once here; the library's SwipeMenu has setViewType instead.
     */
    SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    public int getViewType() {
        return viewType;
    }
}
