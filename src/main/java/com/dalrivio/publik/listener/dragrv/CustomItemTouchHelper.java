/*
 * Wraps one ItemTouchHelper.Callback around a DragListener. The callback fixes the rules
 * (horizontal long-press drags, swipe turned off) and forwards moves, swipes and selection changes
 * to the listener.
 */
package com.dalrivio.publik.listener.dragrv;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper for a horizontal list: items are picked up by long press and dragged left or
 * right, never swiped. Every event goes to the DragListener.
 */
public class CustomItemTouchHelper extends ItemTouchHelper {

    public CustomItemTouchHelper(final DragListener listener) {
        super(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drag flags are LEFT and RIGHT and swipe flags are 0: there is no vertical drag
                // and no swipe.
                return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // The listener's return value decides whether ItemTouchHelper counts the move as
                // done and calls onMoved.
                return listener.onMove(recyclerView, source, target);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                listener.onSwiped(viewHolder, direction);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // The default handling runs before the listener hears of the change; viewHolder
                // may be null when the drag ends.
                super.onSelectedChanged(viewHolder, actionState);
                listener.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }
        });
    }
}
