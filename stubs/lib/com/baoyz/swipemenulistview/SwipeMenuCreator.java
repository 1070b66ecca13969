// Replaces com.baoyz.swipemenulistview.SwipeMenuCreator (SwipeMenuListView library, not served by
// any registry): own code written from PresetActivity's calls.
package com.baoyz.swipemenulistview;

/**
 * Fills the menu of a row; called once per row view, with the row's view type set on the menu.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
