// Stand-in for the drag-select library's RecyclerView: once drag selection is active, moving the
// finger over items selects every item between the first one and the one under the finger.
package com.afollestad.dragselectrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DragSelectRecyclerView extends RecyclerView {
    private boolean dragSelectActive;
    private int initialIndex, lastIndex;

    public DragSelectRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragSelectActive(boolean active, int initialIndex) {
        if (active && !(getAdapter() instanceof DragSelectRecyclerViewAdapter)) return;
        dragSelectActive = active;
        this.initialIndex = lastIndex = initialIndex;
        if (active) ((DragSelectRecyclerViewAdapter<?>) getAdapter()).setSelected(initialIndex, true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Unlike the library, this stub never auto-scrolls when the finger nears the top or bottom
        // edge, so a drag can only reach items already on screen.
        if (!dragSelectActive) return super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragSelectActive = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            View child = findChildViewUnder(event.getX(), event.getY());
            int index = child == null ? NO_POSITION : getChildAdapterPosition(child);
            if (index != NO_POSITION && index != lastIndex) {
                DragSelectRecyclerViewAdapter<?> adapter = (DragSelectRecyclerViewAdapter<?>) getAdapter();
                int oldLow = Math.min(initialIndex, lastIndex), oldHigh = Math.max(initialIndex, lastIndex);
                int low = Math.min(initialIndex, index), high = Math.max(initialIndex, index);
                for (int i = oldLow; i <= oldHigh; i++) if (i < low || i > high) adapter.setSelected(i, false);
                for (int i = low; i <= high; i++) adapter.setSelected(i, true);
                lastIndex = index;
            }
        }
        return true;
    }
}
