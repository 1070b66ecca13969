/*
 * Adds drag-to-reorder to GridView. startEditMode turns the mode on, stops the parent from
 * intercepting touches and tries to pick up the given item. In edit mode, DOWN picks up the item
 * under the finger. Each MOVE over another selectable item moves it there through reorderItems and
 * follows it, and UP or CANCEL drops it. stopEditMode clears the drag and gives touches back. The
 * adapter is cast to DynamicGridAdapter without a check.
 */
package com.gt.android.BTServiceS8.view.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose items can be dragged to a new place. startEditMode picks up an item; while the
 * finger moves, the item changes places through the DynamicGridAdapter with the item under the
 * finger, as long as both are selectable (isItemSelectable). Lifting the finger is a drop.
 */
public class DynamicGridView extends GridView {

    public interface EditModeChangeListener {
        void onEditModeChanged(boolean editMode);
    }

    public interface DropListener {
        void onDrop();
    }

    public interface DragListener {
        void onDragStarted(int position);

        void onDragPositionChanged(int oldPosition, int newPosition);
    }

    private boolean editMode = false;
    private int dragPosition = INVALID_POSITION;
    private EditModeChangeListener editModeChangeListener;
    private DropListener dropListener;
    private DragListener dragListener;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The column count comes from the adapter, so it replaces any numColumns from the layout
        // once the adapter is attached.
        if (adapter instanceof DynamicGridAdapter)
            setNumColumns(((DynamicGridAdapter) adapter).getColumnCount());
    }

    public void setOnEditModeChangeListener(EditModeChangeListener listener) {
        editModeChangeListener = listener;
    }

    public void setOnDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setOnDragListener(DragListener listener) {
        dragListener = listener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void startEditMode(int position) {
        editMode = true;
        // Keeps a scrolling parent from taking over the gesture while items are dragged.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        if (editModeChangeListener != null)
            editModeChangeListener.onEditModeChanged(true);
        startDrag(position);
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(false);
        if (editModeChangeListener != null)
            editModeChangeListener.onEditModeChanged(false);
    }

    private void startDrag(int position) {
        // pointToPosition gives INVALID_POSITION between or beyond items. A press there, or on a
        // non-selectable item, leaves dragPosition unchanged.
        if (position == INVALID_POSITION || !((DynamicGridAdapter) getAdapter()).isItemSelectable(position))
            return;
        dragPosition = position;
        if (dragListener != null)
            dragListener.onDragStarted(position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editMode)
            return super.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(pointToPosition((int) event.getX(), (int) event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition == INVALID_POSITION)
                    break;
                DynamicGridAdapter adapter = (DynamicGridAdapter) getAdapter();
                int target = pointToPosition((int) event.getX(), (int) event.getY());
                // Each move is one reorder step. Dragging from 1 over 4 calls reorderItems(1, 4):
                // items 2 to 4 move down to 1 to 3, and dragPosition becomes 4 for the next move.
                if (target != INVALID_POSITION && target != dragPosition && adapter.isItemSelectable(target)) {
                    adapter.reorderItems(dragPosition, target);
                    if (dragListener != null)
                        dragListener.onDragPositionChanged(dragPosition, target);
                    dragPosition = target;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drop is reported only when an item was being dragged. Edit mode itself stays
                // on until stopEditMode.
                if (dragPosition != INVALID_POSITION) {
                    dragPosition = INVALID_POSITION;
                    if (dropListener != null)
                        dropListener.onDrop();
                }
                break;
        }
        // In edit mode every event is consumed, so GridView's own scrolling and item clicks don't
        // run.
        return true;
    }
}
