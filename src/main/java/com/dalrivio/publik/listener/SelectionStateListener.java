/*
 * Reports whether there is a selection with its id, and attach changes per id.
 */
package com.dalrivio.publik.listener;

public interface SelectionStateListener {
    void onSelectionChanged(boolean hasSelection, int selectedId);
    void onStateChanged(int id, boolean attached);
}
