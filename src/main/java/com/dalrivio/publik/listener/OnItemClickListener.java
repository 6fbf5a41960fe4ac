package com.dalrivio.publik.listener;

/**
 * Item tap in an adapter: its position and its data. It is a ValueListener, so adapters that
 * report through ValueListener.onValueChanged reach onItemClick.
 */
public interface OnItemClickListener<T> extends ValueListener<T> {
    void onItemClick(int position, T item);

    @Override
    default void onValueChanged(int position, T item) {
        onItemClick(position, item);
    }
}
