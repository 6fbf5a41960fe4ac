package com.alvaza.utils.aefragment;

/**
 * A small fixed-size pool of reusable objects. acquire gives null when the pool is empty, and
 * release drops the object when the pool is full or already holds it.
 */
public class ObjectPool<T> {
    private final Object[] items;
    private int size;

    public ObjectPool(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        items = new Object[maxSize];
    }

    @SuppressWarnings("unchecked")
    public synchronized T acquire() {
        if (size > 0) {
            int last = size - 1;
            T item = (T) items[last];
            items[last] = null;
            size--;
            return item;
        }
        return null;
    }

    public synchronized boolean release(T item) {
        if (item == null) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (items[i] == item) {
                return false;
            }
        }
        if (size < items.length) {
            items[size] = item;
            size++;
            return true;
        }
        return false;
    }
}
