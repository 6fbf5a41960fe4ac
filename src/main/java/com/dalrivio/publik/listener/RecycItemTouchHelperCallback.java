/*
 * Sets up RecyclerView drag and swipe for an ItemTouchHelper and forwards its events to a
 * DragSwipeListener. Allowed directions depend on the layout: grids drag in four directions with
 * no swipe. Vertical lists drag up and down and swipe sideways, and horizontal lists do the
 * reverse. swipeEnabled, dragEnabled and the listener's own answers decide whether gestures may
 * start, and lastItemLocked pins the final item in place. With a null listener, swipe and
 * long-press drag are off, but onMove still accepts moves.
 */
package com.dalrivio.publik.listener;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class RecycItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private DragSwipeListener listener;
    /**
     * Swipe starts enabled unless the three-argument constructor turns it off.
     */
    private boolean swipeEnabled = true;
    private boolean dragEnabled = true;
    private boolean vertical;
    private boolean lastItemLocked = false;

    public RecycItemTouchHelperCallback(DragSwipeListener listener, boolean vertical) {
        this.listener = listener;
        this.vertical = vertical;
    }

    public RecycItemTouchHelperCallback(DragSwipeListener listener, boolean swipeEnabled, boolean vertical) {
        this.listener = listener;
        this.vertical = vertical;
        this.swipeEnabled = swipeEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setLastItemLocked(boolean lastItemLocked) {
        this.lastItemLocked = lastItemLocked;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (listener != null)
            listener.onItemCleared(viewHolder, recyclerView);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
            // Example: with 5 items and lastItemLocked set, the item at position 4 gets drag flags
            // 0 and cannot be dragged.
            return makeMovementFlags(lastItemLocked && viewHolder.getAdapterPosition() ==
                    recyclerView.getAdapter().getItemCount() - 1 ? 0 : dragFlags, 0);
        } else if (vertical) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = swipeEnabled ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
            return makeMovementFlags(lastItemLocked && viewHolder.getAdapterPosition() ==
                    recyclerView.getAdapter().getItemCount() - 1 ? 0 : dragFlags, swipeFlags);
        } else {
            final int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = swipeEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
            return makeMovementFlags(lastItemLocked && viewHolder.getAdapterPosition() ==
                    recyclerView.getAdapter().getItemCount() - 1 ? 0 : dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return listener != null && swipeEnabled && listener.canSwipeItem();
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // dragEnabled only decides whether a long press starts a drag; getMovementFlags does not
        // look at it.
        return listener != null && dragEnabled && listener.canLongPressDrag();
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Items of different view types never swap; with no listener, any same-type move is
        // accepted.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        return listener == null || listener.onItemMove(source.getAdapterPosition(),
                target.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (listener != null)
            listener.onItemStateChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // The swiped item's adapter position goes to canSwipe, its boolean result is ignored, and
        // nothing is removed here.
        if (listener != null)
            listener.canSwipe(viewHolder.getAdapterPosition());
    }


}
