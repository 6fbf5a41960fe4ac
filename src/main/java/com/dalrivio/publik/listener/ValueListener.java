/*
 * Generic callback that reports a new value of type T for an integer id.
 */
package com.dalrivio.publik.listener;

public interface ValueListener<T> {
    void onValueChanged(int id, T newValue);
}
