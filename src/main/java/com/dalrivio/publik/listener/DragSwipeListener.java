/*
 * Receives drag and swipe events from RecycItemTouchHelperCallback, which also asks it whether
 * long-press drag and swipe may start.
 */
package com.dalrivio.publik.listener;

import androidx.recyclerview.widget.RecyclerView;

public interface DragSwipeListener {
    boolean canLongPressDrag();

    boolean canSwipeItem();

    boolean onItemMove(int source, int target);

    void onItemStateChanged(RecyclerView.ViewHolder viewHolder, int actionState);

    void onItemCleared(RecyclerView.ViewHolder viewHolder, RecyclerView recyclerView);

    boolean canSwipe(int position);
}
