// Replaces com.baoyz.swipemenulistview.SwipeMenuItem (SwipeMenuListView library, not served by any
// registry): own code written from PresetActivity's calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: a background, a width in pixels and an icon resource.
 */
public class SwipeMenuItem {
    private final Context context;
    private Drawable background;
    private int width;
    private int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Only the id is kept, and items have no title, unlike the library's SwipeMenuItem.
     */
    public void setIcon(int resId) {
        this.icon = resId;
    }

    Context getContext() {
        return context;
    }

    Drawable getBackground() {
        return background;
    }

    int getWidth() {
        return width;
    }

    int getIcon() {
        return icon;
    }
}
