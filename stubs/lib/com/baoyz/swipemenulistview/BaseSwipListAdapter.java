// Replaces com.baoyz.swipemenulistview.BaseSwipListAdapter (SwipeMenuListView library, not served
// by any registry): own code written from PresetActivity's calls.
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

/**
 * Adapter for a SwipeMenuListView that can turn swiping off per row.
 */
public abstract class BaseSwipListAdapter extends BaseAdapter {
    public boolean getSwipEnableByPosition(int position) {
        return true;
    }
}
