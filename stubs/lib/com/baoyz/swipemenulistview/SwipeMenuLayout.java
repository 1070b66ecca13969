// Part of the replacement for the SwipeMenuListView library (com.baoyz.swipemenulistview, not
// served by any registry): own code, the row view that SwipeMenuListView wraps around each item.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A list row: the adapter's view on top of its swipe menu. The menu sits at the right edge and
 * shows when the content view is moved left by up to the menu's width.
 */
class SwipeMenuLayout extends FrameLayout {
    private final SwipeMenu menu;
    private final LinearLayout menuView;
    private int menuWidth;
    private View content;
    private float offset;
    int position;
    boolean swipeEnabled;

    SwipeMenuLayout(Context context, SwipeMenu menu, final SwipeMenuListView list) {
        super(context);
        this.menu = menu;
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            // Each button shows only its icon, where the library also draws an item's title.
            ImageView itemView = new ImageView(context);
            itemView.setBackground(item.getBackground());
            if (item.getIcon() != 0) {
                itemView.setImageResource(item.getIcon());
            }
            itemView.setScaleType(ImageView.ScaleType.CENTER);
            final int index = i;
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    list.onMenuItemClick(SwipeMenuLayout.this, index);
                }
            });
            menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            menuWidth += item.getWidth();
        }
        menuView.setVisibility(INVISIBLE);
        addView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    SwipeMenu getMenu() {
        return menu;
    }

    View getContentView() {
        return content;
    }

    void setContentView(View view) {
        if (view == content) {
            return;
        }
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setOffset(offset);
    }

    boolean isSwipeEnabled() {
        return swipeEnabled && menuWidth > 0;
    }

    int getMenuWidth() {
        return menuWidth;
    }

    float getOffset() {
        return offset;
    }

    /**
     * Moves the content left by -offset pixels, kept between 0 (closed) and the menu's width
     * (open).
     */
    void setOffset(float offset) {
        this.offset = Math.max(-menuWidth, Math.min(0, offset));
        content.setTranslationX(this.offset);
        menuView.setVisibility(this.offset != 0 ? VISIBLE : INVISIBLE);
    }

    boolean isOpen() {
        return offset != 0;
    }

    /**
     * This and close jump to the end offset at once, where the library's layout animates the
     * scroll.
     */
    void open() {
        setOffset(-menuWidth);
    }

    void close() {
        setOffset(0);
    }
}
