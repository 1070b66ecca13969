// Replaces com.baoyz.swipemenulistview.SwipeMenuListView (SwipeMenuListView library, not served by
// any registry): own code written from PresetActivity's calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide left on a horizontal swipe to show the menu that the
 * SwipeMenuCreator built for the row's view type. Releasing past half the menu's width leaves it
 * open; a tap on a menu item calls the OnMenuItemClickListener, and a touch anywhere else closes
 * the open menu. Rows the adapter reports as not swipeable (BaseSwipListAdapter) never open.
 */
public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        /** Returns true to keep the menu open after the click. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_OTHER = 2;
    private static final int TOUCH_EATEN = 3;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private OnMenuStateChangeListener menuStateListener;

    private final int touchSlop;
    private int touchState;
    private float downX;
    private float downY;
    private float startOffset;
    private SwipeMenuLayout touchRow;
    private SwipeMenuLayout openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        this.menuStateListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    void onMenuItemClick(SwipeMenuLayout row, int index) {
        boolean keepOpen = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(row.position, row.getMenu(), index);
        if (!keepOpen && row == openRow) {
            closeMenu();
        }
    }

    private void closeMenu() {
        if (openRow != null) {
            SwipeMenuLayout row = openRow;
            openRow = null;
            row.close();
            if (menuStateListener != null) {
                menuStateListener.onMenuClose(row.position);
            }
        }
    }

    private SwipeMenuLayout rowAt(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    /** Called for every ACTION_DOWN, since a ViewGroup always asks onInterceptTouchEvent first. */
    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        touchState = TOUCH_NONE;
        touchRow = rowAt((int) downX, (int) downY);
        if (openRow != null) {
            // A touch on the open menu goes to its items; any other touch only closes it.
            boolean onMenu = touchRow == openRow
                    && downX >= openRow.getLeft() + openRow.getWidth() + openRow.getOffset();
            if (!onMenu) {
                closeMenu();
                touchState = TOUCH_EATEN;
            }
        }
        if (touchRow != null) {
            startOffset = touchRow.getOffset();
        }
    }

    /** Returns true while this gesture swipes a row. */
    private boolean onMove(MotionEvent ev) {
        if (touchState == TOUCH_NONE) {
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            if (Math.abs(dy) > touchSlop) {
                touchState = TOUCH_OTHER;
            } else if (Math.abs(dx) > touchSlop) {
                if (touchRow != null && touchRow.isSwipeEnabled()) {
                    touchState = TOUCH_SWIPE;
                    if (swipeListener != null) {
                        swipeListener.onSwipeStart(touchRow.position);
                    }
                } else {
                    touchState = TOUCH_OTHER;
                }
            }
        }
        if (touchState == TOUCH_SWIPE) {
            touchRow.setOffset(startOffset + ev.getX() - downX);
            return true;
        }
        return false;
    }

    private void onUp() {
        SwipeMenuLayout row = touchRow;
        boolean wasOpen = row == openRow;
        // The menu opens only when the drag passes half the menu width, so a menu 200 px wide
        // needs an offset below -100. The library's SwipeMenuLayout also opens on a fast fling in
        // the swipe direction, which here closes the menu again if it is short.
        if (row.getOffset() < -row.getMenuWidth() / 2f) {
            row.open();
            openRow = row;
        } else {
            row.close();
            if (wasOpen) {
                openRow = null;
            }
        }
        if (swipeListener != null) {
            swipeListener.onSwipeEnd(row.position);
        }
        boolean isOpen = row == openRow;
        if (menuStateListener != null && wasOpen != isOpen) {
            if (isOpen) {
                menuStateListener.onMenuOpen(row.position);
            } else {
                menuStateListener.onMenuClose(row.position);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                if (touchState == TOUCH_EATEN) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (onMove(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (touchState == TOUCH_SWIPE) {
            if (action == MotionEvent.ACTION_MOVE) {
                onMove(ev);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                onUp();
                touchState = TOUCH_NONE;
            }
            return true;
        }
        if (touchState == TOUCH_EATEN) {
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && onMove(ev)) {
            // The list's own press, long press and scrolling end where the swipe begins.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Wraps each row of the app's adapter in a SwipeMenuLayout; everything else is passed through.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout row;
            if (convertView instanceof SwipeMenuLayout) {
                row = (SwipeMenuLayout) convertView;
                // Only the open row is closed, and only when it is rebound to another position.
                // The library's adapter closes the menu of every recycled row it rebinds, even at
                // the same position.
                if (row == openRow && row.position != position) {
                    closeMenu();
                }
                row.setContentView(adapter.getView(position, row.getContentView(), parent));
            } else {
                SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new SwipeMenuLayout(getContext(), menu, SwipeMenuListView.this);
                row.setContentView(adapter.getView(position, null, parent));
            }
            row.position = position;
            row.swipeEnabled = !(adapter instanceof BaseSwipListAdapter)
                    || ((BaseSwipListAdapter) adapter).getSwipEnableByPosition(position);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
