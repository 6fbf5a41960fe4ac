/*
 * Receives what CustomItemTouchHelper's callback forwards.
 */
package com.dalrivio.publik.listener.dragrv;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag events from CustomItemTouchHelper.
 */
public interface DragListener {
    void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState);

    /**
     * Receives the swipe direction under the name actionState.
     */
    void onSwiped(RecyclerView.ViewHolder viewHolder, int actionState);

    boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target);
}
